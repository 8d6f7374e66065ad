package com.rennono.gamekit.android.fragment

import android.content.Intent
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.activity.GameKitSetPasswordActivity
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.view.LoginView
import com.rennono.gamekit.android.view.PhoneNumberView
import com.rennono.gamekit.entities.ConnectPlatform
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.events.PlayerConnectedEvent
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.reasons.VerificationCodeInvalidReason
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R

/**
 * What the phone bind screen does once the phone is connected: see bindResult.
 */
internal fun bindResultHandler(
    baseGameKit: BaseGameKit,
    fragment: GameKitBindPhoneFragment,
    codeView: LoginView,
    phoneNumberView: PhoneNumberView
): (Player) -> Unit = bindResult(
    baseGameKit, fragment.activity as? GameKitFragmentBindActivity, fragment.launcher,
    BaseGameKit.VerificationCodeType.PHONE_CONNECT, codeView,
    "${phoneNumberView.countryCode}${phoneNumberView.phoneNumber}"
)

/**
 * What the email bind screen does once the email is connected: see bindResult.
 */
internal fun bindResultHandler(
    baseGameKit: BaseGameKit,
    fragment: GameKitBindEmailFragment,
    codeView: LoginView,
    emailView: EditText
): (Player) -> Unit = bindResult(
    baseGameKit, fragment.activity as? GameKitFragmentBindActivity, fragment.launcher,
    BaseGameKit.VerificationCodeType.EMAIL_CONNECT, codeView,
    emailView.text.toString().trim()
)

/**
 * As the bind activity does for a platform: refresh the news, tell the listeners, and settle the
 * host's promise with the player and close. An account without a password first goes to the
 * set-password screen, and the fragment's launcher settles and closes when it returns.
 */
private fun bindResult(
    baseGameKit: BaseGameKit,
    bindActivity: GameKitFragmentBindActivity?,
    launcher: ActivityResultLauncher<Intent>,
    codeType: BaseGameKit.VerificationCodeType,
    codeView: LoginView,
    username: String
): (Player) -> Unit = { player ->
    mdebug(LoginView.TAG + " ->bindHandlerResult then $player")
    baseGameKit.fetchNews()
    OasisGameKit.backgroundEvents.playerConnected.notify(PlayerConnectedEvent(player))
    if (bindActivity?.platform == ConnectPlatform.ALL.ordinal) {
        ToastUtil.showL(R.string.gamekit_connect_success)
    }
    if (player.shouldSetPassword && bindActivity != null) {
        GameKitSetPasswordActivity.startSelf(launcher, bindActivity, codeType, codeView.verificationCode, username)
    } else {
        if (GameKitFragmentBindActivity.isActivityPromiseInitialized() &&
            GameKitFragmentBindActivity.activityPromise.state == PromiseInterface.PromiseState.PENDING
        ) {
            GameKitFragmentBindActivity.activityPromise.resolve(player)
        }
        bindActivity?.finish()
    }
}

/**
 * A failed bind keeps the screen open so the user can correct the input.
 */
internal val bindFailureHandler: (Throwable) -> Unit = { throwable ->
    mdebug(LoginView.TAG + " ->bindHandlerResult otherwise $throwable")
    when (throwable) {
        is PlayerAlreadyExistReason -> ToastUtil.showL(R.string.gamekit_connect_error_detail_exited)
        is VerificationCodeInvalidReason -> ToastUtil.showL(R.string.gamekit_code_error)
        else -> ToastUtil.showL(R.string.gamekit_connect_failed)
    }
}

/**
 * After the agreement dialog on the email login screen is accepted, registration opens.
 */
internal fun goToRegisterResultHandler(fragment: GameKitLoginEmailFragment): (Unit) -> Unit = {
    (fragment.activity as? GameKitFragmentLoginActivity)?.toRegisterEmail()
}
