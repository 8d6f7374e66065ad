/*
 * Serves as a base for the SDK's full-screen fragment activities, setting up the window, a
 * language-wrapped context, theming, input checks and a blocking loading overlay.
 * attachBaseContext wraps the context with LanguageUtil and a fixed theme, and onCreate applies
 * the window flags before super.onCreate. Both setContentView overloads refresh theming on the
 * content root. While no GPU type is stored in MMKV, they also attach a 1x1 GL surface and queue
 * its removal. The check helpers show a toast and return false on the first rule that fails. The
 * loading dialog is created lazily, reused, and suppressed once onDestroy sets isPageClose.
 */
package com.ralsalio.gamekit.android.activity

import android.app.Dialog
import android.content.Context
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
import com.ralsalio.gamekit.android.utils.LanguageUtil
import com.ralsalio.gamekit.android.utils.RendererUtil
import com.ralsalio.gamekit.android.utils.ThemeUtil
import com.ralsalio.gamekit.android.utils.ToastUtil
import com.ralsalio.gamekit.entities.PasswordLevel
import com.ralsalio.gamekit.logging.mdebug
import com.ralsalio.gamekit.utils.DataValidUtil
import com.ralsalio.sdk.R
import com.tencent.mmkv.MMKV

open class GameKitFragmentBaseActivity : FragmentActivity() {

    /**
     * Lazily created loading overlay, reused across show and hide calls and dismissed in
     * onDestroy.
     */
    private var dialog: Dialog? = null
    /**
     * Set in onDestroy; once true, isShowLoadingOverlay ignores every request, so no overlay
     * appears on a closing page.
     */
    private var isPageClose = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags are applied before super.onCreate, ahead of any content a subclass sets.
        initWindow()
        super.onCreate(savedInstanceState)
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base is passed through with no language or theme wrapping.
        if (newBase == null) {
            super.attachBaseContext(newBase)
            return
        }


        val context = LanguageUtil.attachBaseContext(newBase)

        // Captured once from the language-wrapped context; the override below copies it over any
        // configuration passed to applyOverrideConfiguration, so that configuration is replaced by
        // this one.
        val configuration = context.resources.configuration

        val theme = R.style.Theme_AppCompat_Empty

        val wrappedContext = object : ContextThemeWrapper(context, theme) {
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
        ThemeUtil.refreshAllView(rootView)

        // Because the default is an empty string, a missing key and a blank stored value are
        // treated alike, and both add the GL surface below.
        val gpuType = MMKV.defaultMMKV().decodeString("gpu_type", "")
        if (gpuType.isNullOrBlank()) {
            val glSurfaceView = GLSurfaceView(this)
            // Requests an OpenGL ES 1 context with 8-bit RGBA and no depth or stencil buffer; at
            // 1x1 pixel the surface takes almost no space in the layout.
            glSurfaceView.setEGLContextClientVersion(1)
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0)
            glSurfaceView.setRenderer(RendererUtil())
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.width = 1
            layoutParams.height = 1
            // 未保存 GPU 类型时，临时添加 1x1 的 GLSurfaceView，随后再移除
            glSurfaceView.postDelayed({
                (glSurfaceView.parent as? ViewGroup)?.removeView(glSurfaceView)
            }, 0)
            // The removal posted above finds no parent until this add has happened, because the
            // safe cast yields null and the removal does nothing.
            runOnUiThread {
                addContentView(glSurfaceView, layoutParams)
            }
        }
    }

    /**
     * Does the same work as the layout-ID overload, for callers that pass a ready-made view.
     */
    override fun setContentView(view: View?) {
        super.setContentView(view)
        val rootView = findViewById<ViewGroup>(android.R.id.content)
        ThemeUtil.refreshAllView(rootView)

        val gpuType = MMKV.defaultMMKV().decodeString("gpu_type", "")
        if (gpuType.isNullOrBlank()) {
            val glSurfaceView = GLSurfaceView(this)
            glSurfaceView.setEGLContextClientVersion(1)
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0)
            glSurfaceView.setRenderer(RendererUtil())
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.width = 1
            layoutParams.height = 1
            // 未保存 GPU 类型时，临时添加 1x1 的 GLSurfaceView，随后再移除
            glSurfaceView.postDelayed({
                (glSurfaceView.parent as? ViewGroup)?.removeView(glSurfaceView)
            }, 0)
            runOnUiThread {
                addContentView(glSurfaceView, layoutParams)
            }
        }
    }

    /**
     * Input is trimmed before both checks, so whitespace-only input fails as empty; both failures
     * show the same toast.
     */
    fun checkEmail(inputEmail: String): Boolean {
        if (TextUtils.isEmpty(inputEmail.trim())) {
            ToastUtil.showL(R.string.gamekit_toast_invalide_email)
            return false
        }
        val isEmail = DataValidUtil.checkEmailValid(inputEmail.trim())
        if (!isEmail) {
            ToastUtil.showL(R.string.gamekit_toast_invalide_email)
            return false
        }
        return true
    }

    /**
     * LOW needs 6 to 20 characters after trimming; any other level needs 8 to 20 and is validated
     * with that level. Example: "  abc12  " trims to 5 characters and fails LOW on length. Inner
     * spaces fail in both branches even if the validator accepts them.
     */
    fun checkPassword(inputPassword: String, passwordLevel: PasswordLevel = PasswordLevel.LOW): Boolean {
        if (TextUtils.isEmpty(inputPassword.trim())) {
            ToastUtil.showL(R.string.gamekit_hint_password)
            return false
        }
        if (passwordLevel === PasswordLevel.LOW) {
            if (inputPassword.trim().length < 6 || inputPassword.trim().length > 20
            ) {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length)
                return false
            }
            // The validator receives the untrimmed string, while the length and space checks use
            // the trimmed one.
            val isPassword = DataValidUtil.checkPasswordValid(inputPassword)
            if (!isPassword || inputPassword.trim().contains(" ")) {
                ToastUtil.showL(R.string.gamekit_password_format_error)
                return false
            }
        } else {
            // For levels other than LOW, the length failure and the format failure show the same
            // message.
            if (inputPassword.trim().length < 8 || inputPassword.trim().length > 20
            ) {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length_high)
                return false
            }
            val isPassword = DataValidUtil.checkPasswordValid(inputPassword, passwordLevel)
            if (!isPassword || inputPassword.trim().contains(" ")) {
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
        // Both the country code and the number are trimmed before validation.
        if (!isPhone(countryCode.trim(), inputPhone.trim())) {
            ToastUtil.showL(R.string.gamekit_toast_invalide_phone)
            return false
        }
        return true
    }

    fun checkCode(code: String): Boolean {
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showL(R.string.gamekit_code_empty)
            return false
        }
        return true
    }

    private fun isPhone(countryCode: String, nationalNumber: String): Boolean {
        // Every '+' is stripped before parsing, so "+44" gives 44; an empty code or any other
        // non-digit makes toInt throw NumberFormatException, which propagates out through
        // checkPhone.
        val callingCode = countryCode.replace("+", "").toInt()

        mdebug("isPhone $callingCode $countryCode $nationalNumber")

        // The digit check runs before toLong; with "+1" and "2025550123" the number is built as
        // country 1 and national 2025550123, and libphonenumber then decides whether it is valid.
        if (!DataValidUtil.checkNumber(nationalNumber)) return false

        val phoneNumber = Phonenumber.PhoneNumber()
            .setCountryCode(callingCode)
            .setNationalNumber(nationalNumber.toLong())
        return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)
    }

    private fun initWindow() {
        //设置沉浸式
        window.decorView.setOnSystemUiVisibilityChangeListener {
            // Whenever the system changes UI visibility, for example when the bars are shown after
            // a swipe, the full immersive-sticky set is applied again, hiding the status and
            // navigation bars.
            val flag = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility = flag
        }

        // The initial flags only hide the status bar and lay out behind it; navigation hiding
        // comes from the listener above once visibility changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
        val lp = window.attributes

        // 9.0 新增API，刘海屏区域使用 short edges 模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // The attributes are written back so that the cutout mode change takes effect.
        window.attributes = lp
    }


    override fun onDestroy() {
        // Dismissing here keeps the overlay from outliving its window; isPageClose is set
        // afterwards so that later show or hide calls are ignored.
        if (dialog != null && dialog!!.isShowing) {
            dialog?.dismiss()
        }
        isPageClose = true
        super.onDestroy()
    }


    fun isShowLoadingOverlay(isShow: Boolean) {
        if (isPageClose) {
            return
        }
        if (isShow) showLoadingOverlay()
        else hideLoadingOverlay()
    }

    private fun showLoadingOverlay() {
        if (this.dialog == null) {
            // Built once; its key listener returns true for Back, so only hideLoadingOverlay or
            // onDestroy can close it, never the user.
            this.dialog = Dialog(this, R.style.progress_dialog)
            this.dialog?.setContentView(ProgressBar(this))  //设置布局
            this.dialog?.setCancelable(false)
            this.dialog?.setCanceledOnTouchOutside(false)
            this.dialog?.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }
        // Repeated show requests while the overlay is already visible do nothing.
        if (dialog != null && dialog!!.isShowing) {
            return
        }

        if (!isPageClose) {
            this.dialog?.show()
        }
    }

    private fun hideLoadingOverlay() {
        if (dialog != null && dialog!!.isShowing) {
            dialog?.dismiss()
        }
    }
}
