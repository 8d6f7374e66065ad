/*
 * Stand-in for reCAPTCHA Enterprise's client (com.google.android.recaptcha.RecaptchaClient), which
 * no registry here serves. The stand-in Recaptcha.getClient never hands one out.
 */
package com.google.android.recaptcha

interface RecaptchaClient {
    suspend fun execute(action: RecaptchaAction): Result<String>
}
