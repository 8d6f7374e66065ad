/*
 * Runs a single purchase in a screen with no content and reports the outcome to whoever called
 * startSelf. startSelf stores a new promise in the companion, starts this activity with the
 * product id and extension as extras, and returns that promise at once. onCreate then makes the
 * purchase behind a loading overlay, settles the stored promise with the result or the error, and
 * finishes. Any activity results that arrive in the meantime are passed on to CallbackManager.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.rennono.gamekit.android.utils.CallbackManager
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.payment.entities.PaymentPackage
import com.rennono.gamekit.payment.entities.PurchaseEvent
import com.rennono.gamekit.payment.entities.PurchaseResult
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R

class GameKitPaymentCallActivity : GameKitBaseActivity() {

    private var gameProductId: String = ""
    private var gameExtension: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundle.getString returns the default when the key is missing or mapped to null, so a
        // null extensionParam from startSelf arrives here as an empty string.
        gameProductId = intent.extras?.getString("gameProductId", "")!!
        gameExtension = intent.extras?.getString("gameExtension", "")!!
        setContentView(R.layout.gamekit_empty)

        isShowLoadingOverlay(true)

        val paymentPackage = PaymentPackage(gameProductId)
        paymentPackage.extensionParam = gameExtension
        val promise: PromiseInterface<PurchaseResult> = GameKitBridge.baseGameKit.purchase(paymentPackage, PurchaseEvent.DELIVERED)
        promise.then { result ->
            activityPromise.resolve(result)
        }
        promise.otherwise { error ->
            activityPromise.reject(error)
        }
        // The eventually block runs after either outcome, so the overlay is removed and the
        // activity closes whether or not the purchase succeeded.
        promise.eventually {
            isShowLoadingOverlay(false)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        CallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        /**
         * This promise is shared by startSelf and every instance of the activity; each call to
         * startSelf replaces it, so a purchase settles the promise from the latest call.
         */
        private lateinit var activityPromise: Promise<PurchaseResult>

        fun startSelf(activity: Activity, productId: String, extensionParam: String?): PromiseInterface<PurchaseResult> {
            activityPromise = Promise()

            val intent = Intent()
            intent.setClass(activity, GameKitPaymentCallActivity::class.java)
            intent.putExtra("gameProductId", productId)
            intent.putExtra("gameExtension", extensionParam)
            activity.startActivity(intent)

            return activityPromise
        }
    }
}
