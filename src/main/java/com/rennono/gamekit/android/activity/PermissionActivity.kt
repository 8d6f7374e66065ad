/*
 * Turns a permission request into a promise held in a static field. startSelf stores a fresh
 * promise and starts the screen. onCreate works out which permissions are still missing and then
 * either settles at once, shows the consent dialog or launches the system request. settle
 * completes the stored promise and finishes the screen. Only one promise is held, so only the one
 * from the latest startSelf gets settled.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R

/**
 * A screen without content that asks for runtime permissions. With isGuide and explanation texts,
 * the texts are shown first and the request follows the user's consent. The promise resolves when
 * every permission is granted and rejects, naming the refused ones, otherwise.
 */
class PermissionActivity : GameKitBaseActivity() {

    companion object {
        private const val PERMISSIONS = "permissions"
        private const val CONTENT = "content"
        private const val IS_GUIDE = "isGuide"

        private var activityPromise: Promise<Unit>? = null

        fun startSelf(
            activity: Activity,
            permission: Array<String>,
            content: Array<String>,
            isGuide: Boolean
        ): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            activityPromise = promise
            activity.startActivity(
                Intent(activity, PermissionActivity::class.java)
                    .putExtra(PERMISSIONS, permission)
                    .putExtra(CONTENT, content)
                    .putExtra(IS_GUIDE, isGuide)
            )
            return promise
        }
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the result
     * API requires. For example, {CAMERA=true, RECORD_AUDIO=false} leaves RECORD_AUDIO in refused
     * and rejects naming its full permission string.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val refused = result.filterValues { granted -> !granted }.keys
            mdebug("PermissionActivity result $result")
            if (refused.isEmpty()) settle(null) else settle(Throwable("Permission denied: ${refused.joinToString()}"))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated screen has already asked; the launcher delivers that answer.
        if (savedInstanceState != null) return
        val permissions = intent.getStringArrayExtra(PERMISSIONS) ?: arrayOf()
        val content = intent.getStringArrayExtra(CONTENT) ?: arrayOf()
        // Only permissions not yet granted are asked for, so an array that is already fully
        // granted resolves with no prompt.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        when {
            missing.isEmpty() -> settle(null)
            // isGuide defaults to true when the extra is absent, and with no explanation texts the
            // dialog is skipped even when guiding.
            intent.getBooleanExtra(IS_GUIDE, true) && content.isNotEmpty() ->
                AlertDialog.Builder(this)
                    .setMessage(content.joinToString("\n"))
                    .setCancelable(false)
                    .setNegativeButton(R.string.gamekit_cancel) { _, _ ->
                        settle(Throwable("Permission denied: ${missing.joinToString()}"))
                    }
                    .setPositiveButton(R.string.gamekit_ok) { _, _ ->
                        permissionLauncher.launch(missing.toTypedArray())
                    }
                    .show()
            else -> permissionLauncher.launch(missing.toTypedArray())
        }
    }

    private fun settle(error: Throwable?) {
        // The PENDING check keeps an already settled promise from being settled a second time, and
        // the screen finishes either way.
        activityPromise?.takeIf { it.state == PromiseInterface.PromiseState.PENDING }?.let {
            if (error == null) it.resolve(Unit) else it.reject(error)
        }
        finish()
    }
}
