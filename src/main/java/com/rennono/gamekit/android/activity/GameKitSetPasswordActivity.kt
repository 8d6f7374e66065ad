/*
 * Collects a new password twice, checks it against the remotely configured password level, and
 * submits it with a verification code obtained earlier. startSelf packs the code type's ordinal,
 * the code and the username into the intent, and onCreate unpacks them and wires the submit
 * button. Each press logs an event and passes the code type on to setPasswordHandler. That method
 * runs its local checks in a fixed order before calling setPassword on the shared game kit.
 * Success sets a result and finishes, failure goes to setPasswordOtherwise for a toast, and the
 * loading overlay is hidden in the eventually callback.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.bumptech.glide.Glide
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.PasswordLevel
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.reasons.VerificationCodeInvalidReason
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.DataValidUtil
import com.oasis.sdk.R
import com.oasis.sdk.databinding.GamekitSetPasswordFragmentBinding
import java.io.Serializable
import kotlin.collections.mapOf

class GameKitSetPasswordActivity: GameKitBaseActivity() {
    companion object {
        const val VERIFICATION_CODE = "verificationCode"
        const val USERNAME = "username"
        private const val CODE_TYPE = "codeType"
        /**
         * The screen is launched through an ActivityResultLauncher so the caller receives the
         * result set in setPasswordHandler. The type travels as its boxed ordinal, not as the enum
         * itself.
         */
        fun startSelf(
            launcher: ActivityResultLauncher<Intent>,
            activity: Activity,
            codeType: BaseGameKit.VerificationCodeType?,
            verificationCode: String,
            username: String
        ) {
            val intent = Intent(activity, GameKitSetPasswordActivity::class.java)
                .putExtra(CODE_TYPE, codeType?.ordinal as Serializable?)
                .putExtra(VERIFICATION_CODE, verificationCode)
                .putExtra(USERNAME, username)
            launcher.launch(intent)
        }
    }

    /**
     * This is read once, when the activity is constructed, from the current player's platform, and
     * falls back to an empty string. It only tags the two analytics events.
     */
    val type: String =
        GameKitBridge.baseGameKit?.currentPlayer?.platform?.platform ?: ""

    private val setPasswordFragmentBinding
        by lazy { GamekitSetPasswordFragmentBinding.inflate(layoutInflater) }

    private val fragmentHeadBinding
        by lazy { setPasswordFragmentBinding.gamekitFragmentHead }

    private var codeType: BaseGameKit.VerificationCodeType? = null
    private var verificationCode = ""
    private var username: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setPasswordFragmentBinding.root)

        verificationCode = intent.getStringExtra(VERIFICATION_CODE).toString()
        username = intent.getStringExtra(USERNAME)

        // This inverts the ordinal packed by startSelf. getIntExtra returns 0 when the extra is
        // absent or was stored as null, so a null type from startSelf becomes the enum's first
        // constant.
        codeType = BaseGameKit.VerificationCodeType
            .values()[intent.getIntExtra(CODE_TYPE, 0)]

        GameKitBridge.remoteConfig?.loginPageLogo?.let {
            Glide.with(this)
                .load(it)
                .into(fragmentHeadBinding.logoImage)
        }
        // Both header buttons are hidden, which leaves no in-page way to close or go back.
        fragmentHeadBinding.gamekitClose.visibility = View.GONE
        fragmentHeadBinding.gamekitBack.visibility = View.GONE
        setPasswordFragmentBinding.gamekitSubmit.setOnClickListener {
            GAAnalytics.INSTANCE.logEvent(
                "Dialog_set_pwd_confirm",
                mapOf("type" to type)
            )

            setPasswordFragmentBinding.gamekitInputPassword.let {
                // The four branches pass the same code and field text and differ only in the type
                // constant. Any other type makes the press do nothing beyond the analytics event.
                when (codeType) {
                    BaseGameKit.VerificationCodeType.PHONE_CONNECT ->
                        setPasswordHandler(
                            verificationCode,
                            BaseGameKit.VerificationCodeType.PHONE_CONNECT,
                            it.text.toString()
                        )
                    BaseGameKit.VerificationCodeType.EMAIL_CONNECT ->
                        setPasswordHandler(
                            verificationCode,
                            BaseGameKit.VerificationCodeType.EMAIL_CONNECT,
                            it.text.toString()
                        )
                    BaseGameKit.VerificationCodeType.PHONE_LOGIN ->
                        setPasswordHandler(
                            verificationCode,
                            BaseGameKit.VerificationCodeType.PHONE_LOGIN,
                            it.text.toString()
                        )
                    BaseGameKit.VerificationCodeType.EMAIL_LOGIN ->
                        setPasswordHandler(
                            verificationCode,
                            BaseGameKit.VerificationCodeType.EMAIL_LOGIN,
                            it.text.toString()
                        )
                    else -> {}
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        GAAnalytics.INSTANCE.logEvent(
            "Dialog_set_pwd",
            mapOf("type" to type)
        )
    }

    /**
     * newPassword is the value that gets sent, but the checks below re-read both fields directly.
     * They run in this order: empty password, empty confirmation, mismatch, then strength. Each
     * failure shows one toast and returns without a request.
     */
    private fun setPasswordHandler(
        code:String,
        codeType: BaseGameKit.VerificationCodeType,
        newPassword: String
    ) {
        val inputPasswordText = setPasswordFragmentBinding.gamekitInputPassword
        val inputPasswordVerifyText = setPasswordFragmentBinding.gamekitInputPasswordVerify
        if (TextUtils.isEmpty(inputPasswordText.text.toString())) {
            ToastUtil.showL(R.string.gamekit_hint_password)
            return
        }

        if (TextUtils.isEmpty(inputPasswordVerifyText.text.toString())) {
            ToastUtil.showL(R.string.gamekit_password_confirm)
            return
        }

        if (inputPasswordVerifyText.text.toString() !=
            inputPasswordText.text.toString()
        ) {
            ToastUtil.showL(R.string.gamekit_password_match_failed)
            return
        }

        // The level comes from remote config and defaults to LOW when there is no config. A
        // password containing a space is rejected at every level, so "abc def" fails here even if
        // checkPasswordValid accepts it.
        if (!DataValidUtil.checkPasswordValid(
                inputPasswordText.text.toString(),
                GameKitBridge.remoteConfig?.passwordLevel ?: PasswordLevel.LOW
            ) ||
            (inputPasswordText.text.toString().contains(" "))
        ) {
            // The message depends only on the level. HIGH gets its own text, while LOW, any other
            // level and a missing config all get the general one.
            when (GameKitBridge.remoteConfig?.passwordLevel) {
                PasswordLevel.HIGH ->
                    ToastUtil.showL(R.string.gamekit_password_error_detail_length_high)
                else ->
                    ToastUtil.showL(R.string.gamekit_password_error_detail_length)
            }
        } else {
            // With no game kit the press does nothing, and the overlay is never shown.
            GameKitBridge.baseGameKit?.let {
                isShowLoadingOverlay(true)
                val setPasswordPromise = it.setPassword(code, codeType, newPassword)
                setPasswordPromise.then {
                    mdebug("setPasswordHandler then $it")
                    // The result code is the type's ordinal rather than RESULT_OK, so the caller
                    // tells the flows apart by it. The "data" extra is always true.
                    setResult(codeType.ordinal, Intent().putExtra("data", true))
                    finish()
                }
                setPasswordPromise.otherwise{ setPasswordOtherwise(it)}
                // The overlay is hidden through runOnUiThread because view changes must happen on
                // the main thread.
                setPasswordPromise.eventually {
                    mdebug("setPasswordHandler eventually")
                    runOnUiThread {
                        isShowLoadingOverlay(false)
                    }
                }
            } ?: Unit
        }
    }
}

/**
 * A wrong or expired code gets its own message; any other failure the generic one.
 */
private fun setPasswordOtherwise(throwable: Throwable) {
    mdebug("setPasswordHandler otherwise $throwable")
    if (throwable is VerificationCodeInvalidReason) {
        ToastUtil.showL(R.string.gamekit_code_error)
    } else {
        ToastUtil.showL(R.string.gamekit_verification_failed)
    }
}
