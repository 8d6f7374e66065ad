package com.rennono.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.rennono.gamekit.android.entity.ThirdInfo
import com.rennono.gamekit.android.utils.Constant
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.logging.mdebug

/**
 * Google sign-in screen. It replies with a ThirdInfo under "data" and result code 200, 201 or 202.
 */
class GameKitLoginByGoogle : GameKitBaseActivity() {
    private var googleSignInClient: GoogleSignInClient? = null
    private val signInRequestCode = 9001
    private var signInStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without Play Services the screen fails at once with 201 and googleSignInClient stays
        // null.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
            .also { resultCode ->
                mdebug("GameKitLoginByGoogle -> onCreate -> $resultCode")
                if (resultCode == ConnectionResult.SUCCESS) {
                    // The web client id is looked up by resource name at runtime, so the app must
                    // define the string "default_web_client_id". If it is missing, getIdentifier
                    // returns 0 and getString throws.
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken(getString(resources.getIdentifier("default_web_client_id", "string", applicationInfo.packageName)))
                        .build()

                    // Build a GoogleSignInClient with the options specified by gso.
                    googleSignInClient = GoogleSignIn.getClient(this, gso)
                } else {
                    setResult(
                        ThirdInfo(
                            RevealedPlatform.GOOGLE,
                            Constant.FAIL,
                            "The device does not have Google services"
                        )
                    )
                }
            }
    }

    override fun onStart() {
        super.onStart()
        // The picker is shown once: onStart runs again when the player comes back from it, and
        // onActivityResult then ends this screen.
        if (signInStarted) return
        signInStarted = true
        // Check for existing Google Sign In account, if the user is already signed in the GoogleSignInAccount will be non-null.
        GoogleSignIn.getLastSignedInAccount(this).also { account ->
            if (account == null || account.isExpired) {
                mdebug("onStart account==null")
                signIn()
            } else {
                mdebug("onStart account!=null")
                signOut()
            }
        }
    }

    private fun signOut() {
        googleSignInClient?.signOut()?.addOnCompleteListener {
            // The sign-out listener may run off the main thread, so the sign-in launch is posted
            // back to it.
            runOnUiThread {
                signIn()
            }
        }
    }

    private fun signIn() {
        isShowLoadingOverlay(true)
        // A null client launches nothing.
        googleSignInClient?.signInIntent?.let {
            startActivityForResult(
                it,
                signInRequestCode
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result returned from launching the Intent from into the Google Sign In
        // client.getSignInIntent(), this is step is not necessary if you're not
        // invoking the Google Sign In intent.
        if (requestCode == signInRequestCode) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task: Task<GoogleSignInAccount> =
                GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        when {
            // Cancellation is checked first because a cancelled task is also not successful; a
            // dismissed picker comes back as a failed task with the sign-in-cancelled status.
            completedTask.isCanceled || (completedTask.exception as? ApiException)?.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> {
                setResult(
                    ThirdInfo(
                        RevealedPlatform.GOOGLE,
                        Constant.CANCEL,
                        "User cancel"
                    )
                )
            }
            !completedTask.isSuccessful -> {
                setResult(
                    ThirdInfo(
                        RevealedPlatform.GOOGLE,
                        Constant.FAIL,
                        "Google sign in is failed"
                    )
                )
            }
            else -> {
                // getResult rethrows a held ApiException, which is reported as 201.
                try {
                    handleAccount(
                        completedTask.getResult(
                            ApiException::class.java
                        )
                    )
                } catch (e: ApiException) {
                    e.printStackTrace()

                    setResult(
                        ThirdInfo(
                            RevealedPlatform.GOOGLE,
                            Constant.FAIL,
                            "Google sign in is failed"
                        )
                    )
                }
            }
        }
    }

    private fun handleAccount(account: GoogleSignInAccount?) {
        if (account != null) {
            setResult(
                ThirdInfo(
                    RevealedPlatform.GOOGLE,
                    Constant.SUCCESS,
                    "login google is success"
                ).apply {
                    // The email is used as the name. A missing id, email or ID token becomes an empty
                    // string.
                    id = account.id ?: ""
                    name = account.email ?: ""
                    token = account.idToken ?: ""
                }
            )
        } else {
            setResult(
                ThirdInfo(
                    RevealedPlatform.GOOGLE,
                    Constant.FAIL,
                    "Google sign in is failed"
                )
            )
        }
    }

    private fun setResult(thirdInfo: ThirdInfo) {
        setResult(thirdInfo.type, Intent().putExtra("data", thirdInfo))
        finish()
    }
}
