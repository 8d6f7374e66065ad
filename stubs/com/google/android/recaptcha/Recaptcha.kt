/*
 * Stand-in for reCAPTCHA Enterprise (com.google.android.recaptcha.Recaptcha), which no registry
 * here serves. No verification service is reachable, so getting a client always fails with an
 * ApiException carrying a network-error status; callers then send without a token.
 */
package com.google.android.recaptcha

import android.app.Application
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

object Recaptcha {
    suspend fun getClient(application: Application, siteKey: String): Result<RecaptchaClient> =
        Result.failure(
            ApiException(Status(CommonStatusCodes.NETWORK_ERROR, "no reCAPTCHA service reachable for site key $siteKey"))
        )
}
