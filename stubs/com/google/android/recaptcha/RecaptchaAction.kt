/*
 * Stand-in for reCAPTCHA Enterprise's action names (com.google.android.recaptcha.RecaptchaAction),
 * which no registry here serves.
 */
package com.google.android.recaptcha

class RecaptchaAction private constructor(val action: String) {
    companion object {
        @JvmField
        val SIGNUP = RecaptchaAction("signup")
    }
}
