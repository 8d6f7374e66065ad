/*
 * Runs the verification-code step of sign-in and binding. The entered code is read through
 * verificationCode. A tap on the send button finds the hosting activity, picks the target address
 * and the code type, asks the server to send a code, and on success starts a countdown that keeps
 * the button disabled until it ends. setEmailView or setPhoneNumberView must be called before the
 * tap. The one timer is shared by the countdown and detach, which cancels it.
 */
package com.rennono.gamekit.android.view

import android.content.Context
import android.content.ContextWrapper
import android.os.CountDownTimer
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.activity.GameKitFragmentBaseActivity
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.logging.mdebug
import com.oasis.sdk.R

/**
 * Verification-code input of the login, register and bind screens: the code field and a button
 * that has the server send a code to the email or phone number of the view it is tied to
 * (setEmailView / setPhoneNumberView). After a send the button waits a minute before it offers
 * to send again.
 */
class LoginView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        const val TAG = "LoginView"
        /**
         * Length of the resend wait; the timer ticks every 1000 ms to show the seconds left.
         */
        private const val RESEND_MILLIS = 60_000L
    }

    private val codeView = EditText(context)
    private val sendView = TextView(context)
    private var emailView: EditText? = null
    private var phoneNumberView: PhoneNumberView? = null
    private var timer: CountDownTimer? = null

    /**
     * Trimmed, so " 1234 " reads as "1234"; it can be empty.
     */
    val verificationCode: String
        get() = codeView.text.toString().trim()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        codeView.hint = context.getString(R.string.gamekit_hint_code)
        codeView.inputType = InputType.TYPE_CLASS_NUMBER
        codeView.setSingleLine()
        sendView.text = context.getString(R.string.gamekit_send_code)
        sendView.setPadding(24, 0, 0, 0)
        sendView.setOnClickListener { sendCode() }
        // Zero width with weight 1 lets the code field take all the width the send button leaves.
        addView(codeView, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(sendView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setEmailView(view: EditText) {
        emailView = view
    }

    fun setPhoneNumberView(view: PhoneNumberView) {
        phoneNumberView = view
    }

    override fun clearFocus() {
        super.clearFocus()
        codeView.clearFocus()
    }

    /**
     * Cancelling here stops onTick and onFinish from touching the views after they leave the
     * window.
     */
    override fun onDetachedFromWindow() {
        timer?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Unwraps ContextWrapper layers through baseContext until it reaches the game kit activity;
     * with none found it returns null and sendCode does nothing.
     */
    private fun host(): GameKitFragmentBaseActivity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is GameKitFragmentBaseActivity) return c
            c = c.baseContext
        }
        return null
    }

    private fun sendCode() {
        val host = host() ?: return
        // Bind screens request CONNECT code types, all others LOGIN types.
        val binding = host is GameKitFragmentBindActivity
        val phone = phoneNumberView
        val email = emailView
        // The host's checks show their own toast when the address is not usable.
        val (target, type) = when {
            // When both views are set the phone wins; the target is the country code and number
            // joined with no separator. With neither view set nothing is sent.
            phone != null -> {
                if (!host.checkPhone(phone.phoneNumber, phone.countryCode)) return
                "${phone.countryCode}${phone.phoneNumber}" to
                    if (binding) BaseGameKit.VerificationCodeType.PHONE_CONNECT else BaseGameKit.VerificationCodeType.PHONE_LOGIN
            }
            email != null -> {
                val address = email.text.toString().trim()
                if (!host.checkEmail(address)) return
                address to
                    if (binding) BaseGameKit.VerificationCodeType.EMAIL_CONNECT else BaseGameKit.VerificationCodeType.EMAIL_LOGIN
            }
            else -> return
        }
        // Disabled before the request so repeated taps cannot send twice; failure re-enables it at
        // once, success only when the countdown finishes.
        sendView.isEnabled = false
        GameKitBridge.baseGameKit.sendVerificationCode(target, type)
            .then { post { startCountdown() } }
            .otherwise { error ->
                mdebug("$TAG -> sendVerificationCode otherwise $error")
                // post moves the UI change onto the view's UI thread, whatever thread the callback
                // runs on.
                post {
                    sendView.isEnabled = true
                    ToastUtil.showL(R.string.gamekit_send_code_failed)
                }
            }
    }

    private fun startCountdown() {
        // A previous countdown is cancelled first so two timers never write the label at once.
        timer?.cancel()
        timer = object : CountDownTimer(RESEND_MILLIS, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the remainder, so 59,400 ms left shows as "59s".
                sendView.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                sendView.isEnabled = true
                sendView.text = context.getString(R.string.gamekit_send_code)
            }
        }.start()
    }
}
