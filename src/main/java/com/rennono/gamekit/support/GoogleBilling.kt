/*
 * Drives a purchase through Google Play Billing and fills the shared PayOrder with the store's
 * result. startStorePurchase stores the order and a fresh promise, and then init builds a client
 * and connects. After that, queryPurchase looks for an unfinished purchase of the same product. If
 * one is found, the order is filled as an old order and resolved. If none is found,
 * getProductInfoByProductId launches the purchase screen, and the outcome comes back through the
 * purchases listener set up in init. Both paths write into startPurchasePayOrder and settle
 * startPurchasePromise. Acknowledging and consuming rely on the channelToken that either path
 * stored. The class also looks up store prices, opens the store page and asks for an in-app
 * review.
 */
package com.rennono.gamekit.support

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.games.googlebilling.R
import com.google.android.play.core.review.ReviewManagerFactory
import com.rennono.gamekit.android.payment.GameKitBilling
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.logging.minfo
import com.rennono.gamekit.payment.entities.PackageType
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentEvent
import com.rennono.gamekit.payment.entities.PurchaseStatus
import com.rennono.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.rennono.gamekit.payment.exceptions.VerifyOrderFailReason
import com.rennono.gamekit.tasking.SequentialTaskQueue
import com.rennono.gamekit.tracking.GameKitFeatureName
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.rennono.gamekit.utils.PromiseInterface.PromiseState
import java.util.Locale

/**
 * Holds one client and one in-progress order at a time, so a second startStorePurchase replaces
 * the order and promise that the callbacks below read.
 */
class GoogleBilling : GameKitBilling() {
    private val tag = "GoogleBilling"
    private lateinit var billingClient: BillingClient
    /**
     * Is lateinit because the purchases listener can fire before any purchase starts, which is why
     * that listener checks isInitialized first.
     */
    private lateinit var startPurchasePayOrder: PayOrder

    /**
     * Turns the callback-based connection into a promise. A setup code of OK resolves it. Any
     * other code rejects it with the message and the code, for example "Service unavailable(2)". A
     * disconnect only rejects while the promise is still pending, so a disconnect after a
     * successful setup leaves the result unchanged.
     */
    private fun startConnect(): Promise<Unit> {
        val promise = Promise<Unit>()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    promise.resolve(Unit)
                    return
                }
                if (promise.state == PromiseState.PENDING) {
                    promise.reject(Throwable("${billingResult.debugMessage}(${billingResult.responseCode})"))
                }
            }

            override fun onBillingServiceDisconnected() {
                if (promise.state == PromiseState.PENDING) {
                    promise.reject(Throwable("Billing Service Disconnected"))
                }
            }
        })
        return promise
    }

    /**
     * Builds a new client on every call and overwrites the field. The purchases listener is
     * attached here, so each flow started after this call reports back through the code below.
     */
    private fun init(): Promise<Unit> {
        billingClient = BillingClient.newBuilder(ActivityUtil.getCurrentActivity())
            .enablePendingPurchases()
            .setListener { billingResult: BillingResult, purchases: List<Purchase>? ->
                try {
                    mdebug("$tag -> PurchasesUpdatedListener() -> ${billingResult.debugMessage}(${billingResult.responseCode}) ${purchases?.size} ")
                    // Updates can arrive when no purchase was ever started, and there is no order
                    // to fill in that case.
                    if (!::startPurchasePayOrder.isInitialized) {
                        mdebug("$tag -> startPurchasePayOrder is not initialized ")
                        return@setListener
                    }
                    if (!isStartPurchasePromiseInitialized()) {
                        mdebug("$tag -> StartPurchasePromise is not initialized ")
                        return@setListener
                    }
                    // The purchase may already be settled, for example when queryPurchase resolved
                    // it with an old order, so later updates are dropped.
                    if (startPurchasePromise.state == PromiseState.FULFILLED || startPurchasePromise.state == PromiseState.REJECTED) {
                        return@setListener
                    }
                    // Keeps only purchases of the product being bought; purchases of other
                    // products in the same update are ignored.
                    val matchPurchaseList =
                        purchases?.filter { it.products.contains(startPurchasePayOrder.productId) }
                    mdebug("$tag -> PurchasesUpdatedListener() -> startPurchasePromise.state=${startPurchasePromise.state}")
                    // A null or empty list is reported as a FAILED order, not as a rejection, so
                    // callers still receive the order object.
                    if (matchPurchaseList.isNullOrEmpty()) {
                        mdebug("!!!!!!! isNullOrEmpty")
                        startPurchasePayOrder.oldOrderId = ""
                        startPurchasePayOrder.channelIsOldOrder = false
                        startPurchasePayOrder.channelPurchaseStatus =
                            PurchaseStatus.FAILED
                        if (startPurchasePromise.state == PromiseState.PENDING) {
                            startPurchasePromise.resolve(startPurchasePayOrder)
                        }
                        return@setListener
                    }
                    // Only the first matching purchase is used
                    val purchase = matchPurchaseList[0]
                    // Clears the old-order markers, because this result comes from a flow just
                    // launched and not from queryPurchase.
                    mdebug("$tag -> PurchasesUpdatedListener() -> purchase[0] -> $purchase")
                    startPurchasePayOrder.oldOrderId = ""
                    startPurchasePayOrder.channelIsOldOrder = false
                    // Maps the Play state onto the game kit's status; any state value outside the
                    // three listed ones counts as CANCELLED.
                    startPurchasePayOrder.channelPurchaseStatus = when (purchase.purchaseState) {
                        Purchase.PurchaseState.PENDING -> PurchaseStatus.PENDING
                        Purchase.PurchaseState.PURCHASED -> PurchaseStatus.PURCHASED
                        Purchase.PurchaseState.UNSPECIFIED_STATE -> PurchaseStatus.FAILED
                        else -> PurchaseStatus.CANCELLED
                    }
                    mdebug("$tag -> PurchasesUpdatedListener() -> purchase.purchaseState -> ${purchase.purchaseState}")
                    // Only pending or bought purchases carry usable channel data. For FAILED or
                    // CANCELLED, the order keeps whatever channel fields it already had.
                    if (purchase.purchaseState == Purchase.PurchaseState.PENDING || purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        startPurchasePayOrder.channelOrderId = purchase.orderId
                        startPurchasePayOrder.channelToken = purchase.purchaseToken
                        startPurchasePayOrder.channelSignature = purchase.signature
                        startPurchasePayOrder.channelPurchaseTime = purchase.purchaseTime.toString()
                        startPurchasePayOrder.channelIsAcknowledged = purchase.isAcknowledged
                        startPurchasePayOrder.originalJson = purchase.originalJson
                    }
                    // The promise is known to be pending here because of the check above.
                    startPurchasePromise.resolve(startPurchasePayOrder)
                } catch (e: Exception) {
                    // An exception is logged and tracked but does not settle the promise, so the
                    // caller's promise stays pending.
                    merror("Google BillingClient.newBuilder.enablePendingPurchases() setListener exception: " + e.message)
                    e.printStackTrace()
                    GameKitBridge.trackingKit.logException(
                        GameKitFeatureName.GOOGLE_PAYMENT,
                        Log.getStackTraceString(e)
                    )
                }
            }.build()
        return startConnect()
    }

    /**
     * acknowledge
     */
    override fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        // Acknowledges using the channelToken that the listener or queryPurchase stored. The
        // promise is rejected with Play's debug message on any non-OK code.
        mdebug("$tag -> acknowledgeChannelOrder() -> ${order.orderId}  ${order.channelToken}");
        val promise = Promise<Unit>()
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(order.channelToken)
                .build()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                promise.resolve(Unit)
            } else {
                promise.reject(Throwable(billingResult.debugMessage))
            }
        }
        return promise
    }

    /**
     * consume
     */
    override fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> consumeChannelOrder() -> ${order.orderId}");
        val promise = Promise<Unit>()
        // Subscriptions (RSS) cannot be consumed through Play Billing, so they resolve at once
        // without calling the client.
        if (order.paymentPackage.type === PackageType.RSS) {
            promise.resolve(Unit)
            return promise
        }

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(order.channelToken)
            .build()
        // Consuming a one-time product lets it be bought again. A non-OK code rejects the promise
        // with the debug message.
        billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                promise.resolve(Unit)
            } else {
                mdebug("$tag -> consumeChannelOrder() -> error -> ${billingResult.debugMessage}(${billingResult.responseCode})");
                promise.reject(Throwable(billingResult.debugMessage))
            }
        }
        return promise
    }

    /**
     * Only logs; the payment events have no effect on billing here.
     */
    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {
        mdebug("$tag -> onProcessEvent() -> ${event.name} -> ${order.orderId}")
    }

    /**
     * Chooses a follow-up by the type of failure: verifyOrder for a verification failure,
     * checkDelivery for a delivery-check failure, and showLoading, which just resolves, for
     * anything else. All three receive the promise that is returned.
     */
    override fun promoteUserInteraction(
        reason: Throwable,
        order: PayOrder
    ): PromiseInterface<Unit> {
        mdebug("$tag -> promoteUserInteraction() -> ${order.orderId}");
        val p = Promise<Unit>()
        if (reason is VerifyOrderFailReason) {
            verifyOrder(p)
        } else if (reason is CheckDeliveryResultFailReason) {
            checkDelivery(p)
        } else {
            showLoading(p)
        }
        return p
    }

    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
        // A new promise is created before connecting, so the listener and queryPurchase settle the
        // promise for this call and not an earlier one.
        startPurchasePromise = Promise()
        startPurchasePayOrder = order
        mdebug("GoogleBilling -> startStorePurchase() -> ${order.productId} - ${order.orderId}");
        // A connection failure resolves the order with status FAILED instead of rejecting the
        // returned promise.
        init().then { _, _ ->
            queryPurchase()
        }.otherwise { _, _ ->
            startPurchasePromise.resolve(
                order.also {
                    it.channelPurchaseStatus = PurchaseStatus.FAILED
                    it.message = order.message
                }
            )
        }
        return startPurchasePromise
    }

    /**
     * Ends the connection of the current client. It is also called after a product price lookup.
     */
    override fun finishChannelPurchase() {
        mdebug("$tag -> endConnection() ");
        billingClient.endConnection()
    }

    /**
     * Looks for an unfinished purchase of the current product
     */
    private fun queryPurchase() {
        // Runs only after a successful connection, and decides between resuming an existing
        // purchase and starting a new one.
        mdebug("$tag -> queryPurchase() -> ${startPurchasePayOrder.orderId}");
        // Subscription packages (RSS) query SUBS purchases, and every other package type queries
        // INAPP purchases.
        val queryParams = QueryPurchasesParams.newBuilder().setProductType(
            if (startPurchasePayOrder.paymentPackage.type === PackageType.RSS) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        ).build()
        billingClient.queryPurchasesAsync(queryParams) { billingResult, purchasesList ->
            try {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val matchPurchaseList =
                        purchasesList.filter { it.products.contains(startPurchasePayOrder.productId) }
                    // No unfinished purchase of this product exists, so a new purchase flow is
                    // started.
                    if (matchPurchaseList.isEmpty()) {
                        getProductInfoByProductId()
                        return@queryPurchasesAsync
                    }
                    mdebug("$tag -> queryPurchase() -> matchPurchaseList[0] -》 ${matchPurchaseList[0]}");
                    ToastUtil.showL(R.string.gamekit_detail_uncomplete_order)
                    // The profile id was written by getProductInfoByProductId as
                    // price|currency|orderId. For example, payPrice 4.99, payCurrency USD and
                    // orderId A1 give "4.99|USD|A1", and that whole string becomes oldOrderId. If
                    // the purchase has no profile id, !! throws and the catch below only logs it.
                    startPurchasePayOrder.oldOrderId =
                        matchPurchaseList[0].accountIdentifiers?.obfuscatedProfileId!!
                    // Marks the order as an earlier purchase that was found again, as opposed to
                    // one made by the flow just launched.
                    startPurchasePayOrder.channelIsOldOrder = true
                    startPurchasePayOrder.channelOrderId = matchPurchaseList[0].orderId
                    startPurchasePayOrder.channelToken = matchPurchaseList[0].purchaseToken
                    startPurchasePayOrder.channelSignature = matchPurchaseList[0].signature
                    startPurchasePayOrder.channelPurchaseTime =
                        matchPurchaseList[0].purchaseTime.toString()
                    startPurchasePayOrder.channelIsAcknowledged =
                        matchPurchaseList[0].isAcknowledged
                    startPurchasePayOrder.channelPurchaseStatus = when (matchPurchaseList[0].purchaseState) {
                        Purchase.PurchaseState.PENDING -> PurchaseStatus.PENDING
                        Purchase.PurchaseState.PURCHASED -> PurchaseStatus.PURCHASED
                        Purchase.PurchaseState.UNSPECIFIED_STATE -> PurchaseStatus.FAILED
                        else -> PurchaseStatus.CANCELLED
                    }
                    startPurchasePayOrder.originalJson = matchPurchaseList[0].originalJson
                    mdebug("$tag -> queryPurchase() -> matchPurchaseList[0].purchaseState -》 ${matchPurchaseList[0].purchaseState}");

                    mdebug("$tag -> queryPurchase() -> ${startPurchasePayOrder.orderId} -> oldOrderId:" + startPurchasePayOrder.oldOrderId + " -> IsAcknowledged : " + startPurchasePayOrder.channelIsAcknowledged + "-- channelToken----" + startPurchasePayOrder.channelToken)
                    // A pending check is made because the listener may already have settled this
                    // promise.
                    if (startPurchasePromise.state == PromiseState.PENDING) {
                        startPurchasePromise.resolve(startPurchasePayOrder)
                    }
                } else {
                    // A failed query is treated like "no purchase found" and goes on to buy.
                    getProductInfoByProductId()
                }
            } catch (e: Exception) {
                // Logged and tracked only; the purchase promise is left unsettled.
                merror("Google billingClient.queryPurchasesAsync exception: " + e.message)
                e.printStackTrace()
                GameKitBridge.trackingKit.logException(
                    GameKitFeatureName.GOOGLE_PAYMENT,
                    Log.getStackTraceString(e)
                )
            }
        }
    }

    /**
     * Get commodity information by commodity ID
     */
    private fun getProductInfoByProductId() {
        mdebug("$tag -> getProductInfoByProductId() -> ${startPurchasePayOrder.orderId} -> ${startPurchasePayOrder.productId} ${startPurchasePayOrder.paymentPackage.type}");
        // Uses the same RSS → SUBS, otherwise INAPP rule as queryPurchase, so both look at the
        // same product type.
        val skuType =
            if (startPurchasePayOrder.paymentPackage.type === PackageType.RSS) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        mdebug("startPurchasePayOrder.productType -> $skuType");
        val products: MutableList<QueryProductDetailsParams.Product> = ArrayList<QueryProductDetailsParams.Product>()
        products.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(startPurchasePayOrder.productId)
                .setProductType(skuType)
                .build()
        )
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build()
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, skuDetailsList ->
            mdebug("queryProductDetailsAsync -> ${billingResult.responseCode} -> ${skuDetailsList.size}");
            // The lookup needs an OK code and at least one product. Otherwise the promise is
            // rejected with the response code, unlike the FAILED resolution used for connection
            // errors.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.size > 0) {
                startPurchasePayOrder.channelIsOldOrder = false
                val productDetails = skuDetailsList[0]
                mdebug("queryProductDetailsAsync -> only one  -> $productDetails");
                // Resets the local price and currency, and takes the country code from the
                // device's default locale.
                startPurchasePayOrder.localPrice = 0.0
                startPurchasePayOrder.localCurrency = ""
                startPurchasePayOrder.localCountryCode = Locale.getDefault().country
                // Subscriptions take the first available offer. One-time products have no
                // subscription offers, so the token becomes an empty string.
                val offerToken =
                    productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
                val productDetailsParamsList =
                    listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productDetails)
                            // to get an offer token, call ProductDetails.subscriptionOfferDetails()
                            // for a list of offers that are available to the user
                            .setOfferToken(offerToken)
                            .build()
                    )

                // The account id carries orderId, and the profile id packs payPrice, payCurrency
                // and orderId joined by "|". queryPurchase reads that profile id back as
                // oldOrderId when this purchase is found unfinished later.
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(startPurchasePayOrder.orderId)
                    .setObfuscatedProfileId(
                        "${startPurchasePayOrder.paymentPackage.payPrice}|${startPurchasePayOrder.paymentPackage.payCurrency}|" + startPurchasePayOrder.orderId)
                    .build()
                // The launch result is not read here; the purchase outcome reaches the listener
                // built in init.
                billingClient.launchBillingFlow(ActivityUtil.getCurrentActivity(), billingFlowParams)
            } else if (startPurchasePromise.state == PromiseState.PENDING) {
                // Checked for pending so a promise already settled elsewhere is not rejected a
                // second time.
                startPurchasePromise.reject(Throwable("Failed to find product information(${billingResult.responseCode})"))
            }
        }
    }

    /**
     * Resolves the promise at once, with nothing else done.
     */
    private fun showLoading(p: Promise<Unit>) {
        mdebug("$tag -> showLoading() ");
        p.resolve(Unit)
    }

    /**
     * Connects, looks up prices for in-app products and subscriptions separately, and resolves
     * with both lists combined. The connection is ended whether the lookup succeeds or fails.
     */
    override fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>> {
        val promise = Promise<List<StoreProductInfo>>()
        init().then { _, _ ->
            val productInfoList = mutableListOf<StoreProductInfo>()
            // Both lookups are added to one queue, and the combined promise from execute decides
            // success or failure.
            val queue = SequentialTaskQueue()
            val inAppList = mutableListOf<QueryProductDetailsParams.Product>()
            val subList = mutableListOf<QueryProductDetailsParams.Product>()
            // map is used only for its side effects. Each id lands in exactly one of the two
            // lists.
            productIdList.map {
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                // The type comes from the id prefix alone. For example, "rss_month" is queried as
                // SUBS, while "coin_100" is queried as INAPP.
                if (it.startsWith("rss")) {
                    product.setProductType(BillingClient.ProductType.SUBS)
                    subList.add(product.build())
                } else {
                    product.setProductType(BillingClient.ProductType.INAPP)
                    inAppList.add(product.build())
                }
            }
            // In-app products are added first, so their entries come before subscription entries
            // in the result.
            queue.addAsyncTask {
                getProduct(inAppList)
            }.then { _, result ->
                productInfoList.addAll(result)
            }
            queue.addAsyncTask {
                getProduct(subList)
            }.then { _, result ->
                productInfoList.addAll(result)
            }

            // The results are collected into productInfoList by the then callbacks above, so
            // resolve passes along the list they filled.
            val lookup = queue.execute()
            lookup.then { _, _ ->
                promise.resolve(productInfoList)
            }

            lookup.otherwise { _, cause ->
                promise.reject(Throwable(cause.message.toString()))
            }

            // Runs after either outcome, closing the client that init opened for this lookup.
            lookup.eventually {
                finishChannelPurchase()
            }
        }.otherwise { _, cause ->
            promise.reject(Throwable(cause.message.toString()))
        }
        return promise
    }

    /**
     * Returns one StoreProductInfo per product that Play returned. Ids that are unknown to Play
     * are simply absent from the list.
     */
    internal fun getProduct(productIds: List<QueryProductDetailsParams.Product>): PromiseInterface<List<StoreProductInfo>> {
        val promise = Promise<List<StoreProductInfo>>()
        // An empty list skips the query, because there is nothing to look up.
        if (productIds.isEmpty()) {
            promise.resolve(mutableListOf())
            return promise
        }
        // The BillingResult is ignored, so any outcome resolves with whatever product list the
        // callback received.
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
            .setProductList(productIds)
            .build()
        ) { _: BillingResult, skuDetailsList: MutableList<ProductDetails> ->
            val productInfoList = mutableListOf<StoreProductInfo>()
            for (skuDetails in skuDetailsList) {
                var price = ""
                // For a subscription, the price is the formatted price of the first pricing phase
                // of the first offer. For a one-time product, it is the one-time offer price. A
                // missing level gives "".
                if (skuDetails.productType == BillingClient.ProductType.SUBS) {
                    price =
                        skuDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(
                            0)?.formattedPrice ?: ""
                } else {
                    price =
                        skuDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                }

                productInfoList.add(StoreProductInfo(
                    skuDetails.productId,
                    price,
                    skuDetails.title))
            }
            // Resolves even when no prices were found; the promise is never rejected.
            promise.resolve(productInfoList)
        }
        return promise
    }

    /**
     * Open the interface of app details information
     */
    override fun showAppDetail() {
        // Tries the Play Store app first, then a browser page, and only logs if neither can be
        // opened.
        try {
            // The store page is chosen by the app's own package name from the client info.
            val packageName = GameKitBridge.baseGameKit.clientInfo.packageName
            val uri = Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            val activity: Activity = ActivityUtil.getCurrentActivity()
            // Restricting the intent to the Play Store package keeps other apps that handle market
            // links from answering it.
            goToMarket.setPackage("com.android.vending")
            // resolveActivity returns null when no app can handle the intent, which triggers the
            // web fallback.
            if (goToMarket.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(goToMarket)
            } else {
                // The web address is used when the Play Store app is missing or disabled.
                val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                val intent = Intent(Intent.ACTION_VIEW, webUri)
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                } else {
                    minfo("GoogleMarket Intent not found")
                }
            }
        } catch (e: ActivityNotFoundException) {
            // startActivity can still throw even after resolveActivity succeeded, and that case is
            // only logged.
            minfo("GoogleMarket Intent not found")
        }
    }

    /**
     * Open the evaluate interface
     */
    override fun showAppReview(inApp: Boolean) {
        // Requests review info first and launches the review only with that info. A failed request
        // is only logged.
        val activity: Activity = ActivityUtil.getCurrentActivity()
        val reviewManager = ReviewManagerFactory.create(activity)
        val flow = reviewManager.requestReviewFlow()
        flow.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = request.result
                // Completing the launch does not tell whether a review was written or shown, so
                // the result is only logged.
                val launchFlow = reviewManager.launchReviewFlow(activity, reviewInfo)
                launchFlow.addOnCompleteListener { task -> minfo("GoogleMarket review finished. $task") }
            } else {
                // There was some problem, continue regardless of the result.
                request.exception?.let { merror(it.message ?: "") }
            }
        }
    }
}
