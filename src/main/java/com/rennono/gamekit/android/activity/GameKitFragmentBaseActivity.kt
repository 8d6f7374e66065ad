/*
 * Base activity for the kit's account screens: it builds a localized, themed context, keeps the
 * window full screen, validates email, password, phone and code input with toast feedback, and
 * shows a blocking progress dialog. attachBaseContext and onCreate set up the context and window
 * before the layout is inflated. setContentView also probes the GPU once through a hidden GL view.
 * The loading dialog and the isPageClose flag are shared by onDestroy and the overlay methods, so
 * nothing is shown after destruction.
 */
package com.rennono.gamekit.android.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.FragmentActivity
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.rennono.gamekit.android.utils.LanguageUtil
import com.rennono.gamekit.android.utils.RendererUtil
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.PasswordLevel
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.utils.DataValidUtil
import com.oasis.sdk.R
import com.tencent.mmkv.MMKV

/**
 * Open so that screens extend it and reuse the validators and the loading overlay.
 */
@SuppressLint("Registered")
open class GameKitFragmentBaseActivity : FragmentActivity() {
    /**
     * Created lazily on first show and reused after that; onDestroy dismisses it if it is visible.
     */
    private var dialog: Dialog? = null
    /**
     * Set in onDestroy and never cleared, so the overlay cannot be shown on a destroyed activity.
     */
    private var isPageClose = false

    override fun onCreate(savedInstanceState: Bundle?) {
        initWindow()

        // window 初始化放在父类之前
        super.onCreate(savedInstanceState)
    }

    override fun attachBaseContext(newBase: Context?) {
        //国际化支持
        if (null == newBase) {
            super.attachBaseContext(newBase)
            return
        }
        val context = LanguageUtil.attachBaseContext(newBase)
        val configuration = context.resources.configuration

        // Whenever an override configuration is applied to this wrapper, its contents are replaced
        // with the localized configuration, so the locale from LanguageUtil is not lost.
        val wrappedContext: ContextWrapper = object : ContextThemeWrapper(context, R.style.Theme_AppCompat_Empty) {
            override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
                overrideConfiguration?.setTo(configuration)
                super.applyOverrideConfiguration(overrideConfiguration)
            }
        }
        super.attachBaseContext(wrappedContext)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        val rootView = findViewById<ViewGroup>(android.R.id.content)
        // Runs on the freshly inflated content root, so views added later are not refreshed here.
        ThemeUtil.refreshAllView(rootView)

        //未记录gpu type
        val gpuType = MMKV.defaultMMKV().decodeString("gpu_type", "")
        // Until a non-blank gpu_type is stored, every setContentView call adds another probe view.
        if (gpuType.isNullOrBlank()) {
            //使用GL新建一个极小的view并加入到根部，以获取GPU
            val glSurfaceView = GLSurfaceView(this)
            glSurfaceView.setEGLContextClientVersion(1)
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0)//rgba
            glSurfaceView.setRenderer(RendererUtil())
            // At 1×1 pixels the probe is added to the layout without taking visible space.
            val params = WindowManager.LayoutParams()
            params.width = 1
            params.height = 1
            //移除view
            glSurfaceView.postDelayed({
                rootView.removeView(glSurfaceView)
            }, 0L)

            //在UI线程中加入view
            this.runOnUiThread {
                this.addContentView(glSurfaceView, params)
            }
        }
    }

    fun checkEmail(inputEmail: String): Boolean {
        if (TextUtils.isEmpty(inputEmail.trim())) {
            ToastUtil.showL(R.string.gamekit_toast_invalide_email)
            return false
        }

        // The trimmed value is checked, so surrounding spaces are accepted.
        if (!DataValidUtil.checkEmailValid(inputEmail.trim())) {
            ToastUtil.showL(R.string.gamekit_toast_invalide_email)
            return false
        }
        return true
    }

    fun checkPassword(
        inputPassword: String,
        passwordLevel: PasswordLevel = PasswordLevel.LOW,
    ): Boolean {
        if (TextUtils.isEmpty(inputPassword.trim())) {
            ToastUtil.showL(R.string.gamekit_hint_password)
            return false
        }

        // LOW gives separate toasts for wrong length and bad format. Other levels report every
        // failure with one toast and require at least 8 characters. Example: "  abc12  " trims to
        // 5 characters and fails the 6–20 length rule.
        if (passwordLevel == PasswordLevel.LOW) {
            if (inputPassword.trim().length < 6 || inputPassword.trim().length > 20
            ) {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length)
                return false
            }
            // The format check gets the untrimmed input, but the length and space checks use the
            // trimmed value.
            if (!DataValidUtil.checkPasswordValid(inputPassword)
                || inputPassword.trim().contains(" ")
            ) {
                ToastUtil.showL(R.string.gamekit_password_format_error)
                return false
            }
        } else {
            if (inputPassword.trim().length < 8 || inputPassword.trim().length > 20
                || !DataValidUtil.checkPasswordValid(inputPassword, passwordLevel)
                || inputPassword.trim().contains(" ")
            ) {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length_high)
                return false
            }
        }

        return true
    }

    fun checkPhone(inputPhone: String, countryCode: String): Boolean {
        if (TextUtils.isEmpty(inputPhone.trim())) {
            ToastUtil.showL(R.string.gamekit_phone_empty)
            return false
        }

        if (!isPhone(countryCode.trim(), inputPhone.trim())) {
            ToastUtil.showL(R.string.gamekit_toast_invalide_phone)
            return false
        }

        return true
    }

    fun checkCode(code: String): Boolean {
        // Only empty is rejected. A code made of spaces passes because it is not trimmed.
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showL(R.string.gamekit_code_empty)
            return false
        }
        return true
    }

    private fun isPhone(countryCode: String, phone: String): Boolean {
        //获取地区码
        val regionCode = countryCode.replace("+", "").toInt()
        mdebug("isPhone $regionCode $countryCode $phone")
        // Only when this check passes is phone.toLong() reached.
        if (!DataValidUtil.checkNumber(phone)) {
            return false
        }
        val number = Phonenumber.PhoneNumber()
            .setCountryCode(regionCode)
            .setNationalNumber(phone.toLong())
        val util = PhoneNumberUtil.getInstance()
        // The whole number is validated against libphonenumber's metadata for the given country
        // calling code.
        return util.isValidNumber(number)
    }

    /**
     * 保持全屏显示
     */
    private fun initWindow() {
        // Go full screen on Android 4.1 and above
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
        // At first only the fullscreen flags are set. The immersive and hide-navigation set is
        // applied by the listener above on each later visibility change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        val layoutParams = window.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P on, content may extend into display cutout areas on the short edges.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.attributes = layoutParams
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog from outliving the window it is attached to.
        if (null != dialog && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        isPageClose = true
        super.onDestroy()
    }

    fun isShowLoadingOverlay(isShow: Boolean) {
        // Calls that arrive after onDestroy are ignored.
        if (isPageClose) return
        if (isShow) showLoadingOverlay()
        else hideLoadingOverlay()
    }

    private fun showLoadingOverlay() {
        if (dialog == null) {
            dialog = Dialog(this, R.style.progress_dialog).apply {
                val progressBar = ProgressBar(this@GameKitFragmentBaseActivity)
                setContentView(progressBar)
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                // Returning true for BACK consumes the key, so together with setCancelable(false)
                // the user cannot dismiss the overlay.
                setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
            }
        }
        // Repeated show calls do not stack dialogs.
        if (dialog!!.isShowing) return
        if (!isPageClose) dialog!!.show()
    }

    private fun hideLoadingOverlay() {
        if (null != dialog && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
    }
}
