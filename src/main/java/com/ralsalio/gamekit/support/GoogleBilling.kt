/*
 * Connects the game kit's payment flow to the Play Billing Library, and also opens the store page
 * and the in-app review dialog. A purchase starts in startStorePurchase, which stores the order
 * and a new startPurchasePromise in shared fields, then calls init to build and connect a
 * BillingClient against the current activity. queryPurchase then looks for an unfinished purchase
 * of the same product and hands it back as an old order; if there is none,
 * getProductInfoByProductId fetches product details and launches the billing flow. The outcome of
 * that flow arrives in the purchases-updated listener set up in init. Every path writes channel
 * fields onto the same PayOrder and then resolves or rejects startPurchasePromise.
 * acknowledgeChannelOrder and consumeChannelOrder use whatever client the last init built, and
 * finishChannelPurchase closes that client.
 */
package com.ralsalio.gamekit.support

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
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.games.googlebilling.R
import com.google.android.play.core.review.ReviewManagerFactory
import com.ralsalio.gamekit.android.payment.GameKitBilling
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.ToastUtil
import com.ralsalio.gamekit.entities.StoreProductInfo
import com.ralsalio.gamekit.logging.merror
import com.ralsalio.gamekit.logging.mdebug
import com.ralsalio.gamekit.logging.minfo
import com.ralsalio.gamekit.payment.entities.PackageType
import com.ralsalio.gamekit.payment.entities.PayOrder
import com.ralsalio.gamekit.payment.entities.PaymentEvent
import com.ralsalio.gamekit.payment.entities.PurchaseStatus
import com.ralsalio.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.ralsalio.gamekit.payment.exceptions.VerifyOrderFailReason
import com.ralsalio.gamekit.tracking.GameKitFeatureName
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import java.util.Locale

/**
 * Handles one purchase at a time: each startStorePurchase call replaces startPurchasePayOrder and
 * startPurchasePromise, and the callbacks read these fields when they fire. If a second purchase
 * starts before the first settles, later callbacks act on the second order.
 */
class GoogleBilling : GameKitBilling() {
    private val tag = GoogleBilling::class.java.simpleName
    /**
     * Stays null until init runs with a current activity. Every Play call goes through ?., so when
     * the client is null the call is skipped and its promise is never settled.
     */
    private var billingClient: BillingClient? = null
    /**
     * Holds the order of the purchase in progress. The listener, queryPurchase and
     * getProductInfoByProductId all read it, and nothing in this class clears it.
     */
    private var startPurchasePayOrder: PayOrder? = null

    /**
     * Turns the asynchronous connection into a promise: it resolves on response code OK and
     * rejects with the library's debug message otherwise. With no client the promise stays
     * pending.
     */
    private fun startConnect(): Promise<Unit> {
        val promise = Promise<Unit>()
        this.billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    promise.resolve(Unit)
                } else {
                    promise.reject(Throwable(billingResult.debugMessage))
                }
            }

            // A disconnect is only logged. Nothing here reconnects, and the next init builds a new
            // client anyway.
            override fun onBillingServiceDisconnected() {
                mdebug("$tag -> onBillingServiceDisconnected() ")
            }
        })
        return promise
    }

    /**
     * Builds a new client on every call and replaces the earlier reference. With no current
     * activity it only logs, and then connects whatever client was already stored, which may be
     * null.
     */
    private fun init(): Promise<Unit> {
        ActivityUtil.getCurrentActivity()?.let { activity ->
            this.billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener { billingResult, purchaseList ->
                    startPurchasePayOrder?.let { payOrder ->
                        try {
                            mdebug("$tag -> PurchasesUpdatedListener() -> ${billingResult.debugMessage}(${billingResult.responseCode}) ${purchaseList?.size} ")
                            // This listener receives every purchase update from the library. These
                            // guards drop updates that arrive before a purchase promise exists or
                            // after it has settled, so only the first usable update counts for the
                            // current order.
                            if (!isStartPurchasePromiseInitialized()) {
                                mdebug("$tag -> StartPurchasePromise is not initialized ")
                                return@setListener
                            }
                            if (startPurchasePromise?.state == PromiseInterface.PromiseState.FULFILLED) {
                                return@setListener
                            }
                            if (startPurchasePromise?.state == PromiseInterface.PromiseState.REJECTED) {
                                return@setListener
                            }
                            // The library passes a null list on errors and cancellations.
                            // Purchases for other products are ignored: for an order for
                            // "gem_100", a list holding only a "gem_500" purchase filters to
                            // empty.
                            val matchPurchaseList = purchaseList?.filter {
                                it.products.contains(payOrder.productId)
                            }
                            mdebug("$tag -> PurchasesUpdatedListener() -> startPurchasePromise?.state=${startPurchasePromise?.state}")
                            // The response code is not examined. A user cancel or an error both
                            // reach this branch, and the order is resolved, not rejected, with
                            // status FAILED, so callers must read channelPurchaseStatus.
                            if (matchPurchaseList.isNullOrEmpty()) {
                                mdebug("isNullOrEmpty")
                                payOrder.oldOrderId = ""
                                payOrder.channelIsOldOrder = false
                                payOrder.channelPurchaseStatus = PurchaseStatus.FAILED
                                if (startPurchasePromise?.state == PromiseInterface.PromiseState.PENDING) {
                                    startPurchasePromise?.resolve(payOrder)
                                }
                                return@setListener
                            } else {
                                // Only the first matching purchase is used.
                                val purchase = matchPurchaseList.first()
                                mdebug("$tag -> PurchasesUpdatedListener() -> matchPurchaseList.first() -> ${purchase}")
                                payOrder.oldOrderId = ""
                                payOrder.channelIsOldOrder = false
                                // Any purchase state outside the three named ones falls to
                                // CANCELLED.
                                payOrder.channelPurchaseStatus =
                                    when (purchase.purchaseState) {
                                        Purchase.PurchaseState.PENDING -> PurchaseStatus.PENDING
                                        Purchase.PurchaseState.PURCHASED -> PurchaseStatus.PURCHASED
                                        Purchase.PurchaseState.UNSPECIFIED_STATE -> PurchaseStatus.FAILED
                                        else -> PurchaseStatus.CANCELLED
                                    }
                                mdebug("$tag -> PurchasesUpdatedListener() -> purchase.purchaseState -> ${purchase.purchaseState}")
                                // Identifiers are copied only for pending or purchased states. For
                                // FAILED or CANCELLED the order keeps whatever channel values it
                                // already had.
                                if (purchase.purchaseState == Purchase.PurchaseState.PENDING || purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    payOrder.channelOrderId = purchase.orderId
                                    payOrder.channelToken = purchase.purchaseToken
                                    payOrder.channelSignature = purchase.signature
                                    payOrder.channelPurchaseTime = (purchase.purchaseTime).toString()
                                    payOrder.channelIsAcknowledged = purchase.isAcknowledged
                                    payOrder.originalJson = purchase.originalJson
                                }
                                // The guards above have already returned for fulfilled or rejected
                                // promises, so this resolves a pending one.
                                startPurchasePromise?.let {it.resolve(payOrder)}
                            }
                        } catch (e: Exception) {
                            // An exception in the listener is logged and reported to trackingKit
                            // when one is set. The purchase promise is left unsettled.
                            merror("Google BillingClient.newBuilder.enablePendingPurchases() setListener exception: ${e.message}")
                            e.printStackTrace()
                            com.ralsalio.gamekit.android.utils.GameKitBridge.trackingKit?.let {
                                it.logException(
                                    GameKitFeatureName.GOOGLE_PAYMENT,
                                    Log.getStackTraceString(e)
                                )
                            }
                        }
                    } ?: merror("pay order is null")
                }
                .build()
        } ?: merror("current activity is null")

        // Returns the connection promise even when no new client was built.
        return startConnect()
    }

    /**
     * Uses the purchase token stored by queryPurchase or the listener. It resolves on OK and
     * rejects with the debug message otherwise.
     */
    override fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> acknowledgeChannelOrder() -> ${order.orderId}  ${order.channelToken}")
        val promise = Promise<Unit>()
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(order.channelToken).build()
        this.billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                promise.resolve(Unit)
            } else {
                promise.reject(Throwable(billingResult.debugMessage))
            }
        }
        return promise
    }

    /**
     * Consuming an in-app purchase lets the same product be bought again. RSS packages are the
     * ones queried as subscriptions, so they resolve at once without calling consume.
     */
    override fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> consumeChannelOrder() -> ${order.orderId}")
        val promise = Promise<Unit>()
        if (order.paymentPackage.type == PackageType.RSS) {
            promise.resolve(Unit)
            return promise
        }
        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(order.channelToken).build()
        this.billingClient?.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                promise.resolve(Unit)
            } else {
                mdebug("$tag -> consumeChannelOrder() -> error -> ${billingResult.debugMessage}(${billingResult.responseCode})")
                promise.reject(Throwable(billingResult.debugMessage))
            }
        }
        return promise
    }

    /**
     * Only logs. Payment events need no channel-side work here.
     */
    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {
        mdebug("$tag -> onProcessEvent() -> ${event.name} -> ${order.orderId}")
    }

    /**
     * Chooses a follow-up by the failure type: verifyOrder for a failed verification,
     * checkDelivery for a failed delivery check, otherwise showLoading. Each one receives the
     * promise that is returned to the caller.
     */
    override fun promoteUserInteraction(
        reason: Throwable,
        order: PayOrder
    ): PromiseInterface<Unit> {
        mdebug("$tag -> promoteUserInteraction() -> ${order.orderId}")
        val promise = Promise<Unit>()
        if (reason is VerifyOrderFailReason) {
            this.verifyOrder(promise)
            return promise
        }
        if (reason is CheckDeliveryResultFailReason) {
            this.checkDelivery(promise)
            return promise
        }
        this.showLoading(promise)
        return promise
    }

    /**
     * The promise and the order must be stored before init, because queryPurchase and the listener
     * read them from the fields.
     */
    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
        this.startPurchasePromise = Promise<PayOrder>()
        this.startPurchasePayOrder = order
        mdebug("GoogleBilling -> startStorePurchase() -> ${order.productId} - ${order.orderId}")
        // When the connection succeeds, the lookup for an existing purchase runs. When it fails,
        // the order is resolved with status FAILED instead of rejecting the promise.
        val initPromise = this.init()
        initPromise.then {
            this@GoogleBilling.queryPurchase()
        }
        initPromise.otherwise {
            this@GoogleBilling.startPurchasePromise?.let {
                order.channelPurchaseStatus = PurchaseStatus.FAILED
                order.message = order.message
                it.resolve(order)
            }
        }
        return this.startPurchasePromise ?: Promise.rejectedPromise(Throwable("startPurchasePromise is null"))
    }

    //完成购买行为
    override fun finishChannelPurchase() {
        // Closes the client. The next purchase or product lookup builds a new one through init.
        mdebug("$tag -> endConnection() ")
        this.billingClient?.endConnection()
    }

    /**
     * Queries owned purchases of the matching type: RSS packages as SUBS, everything else as
     * INAPP. A matching purchase is returned as an old order instead of launching a new flow. No
     * match, or a non-OK result, moves on to a fresh purchase through getProductInfoByProductId.
     */
    private fun queryPurchase() {
        this.startPurchasePayOrder?.let {  payOrder ->
            mdebug("$tag -> queryPurchase() -> ${payOrder.orderId}")
            this.billingClient?.let { billingClient ->
                val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(if (payOrder.paymentPackage.type == PackageType.RSS) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP).build()
                billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchaseList ->
                    mdebug("$tag -> queryPurchase() -> billingResult -》 ${billingResult}")
                    try {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            val matchPurchaseList = purchaseList.filter {
                                it.products.contains(payOrder.productId)
                            }
                            // An in-app product that was bought but not consumed still appears
                            // here. Because it blocks a new purchase of the same product, it is
                            // handed back for completion.
                            if (matchPurchaseList.isEmpty()) {
                                this.getProductInfoByProductId()
                            } else {
                                val purchase = matchPurchaseList.first()
                                mdebug("$tag -> queryPurchase() -> matchPurchaseList.first() -》 ${matchPurchaseList[0]}")
                                ToastUtil.showL(R.string.gamekit_detail_uncomplete_order)
                                // For purchases launched by getProductInfoByProductId, this is the
                                // profile id built there. So oldOrderId receives the whole joined
                                // string, for example "4.99|USD|A1", and not just the order id.
                                purchase.accountIdentifiers?.obfuscatedProfileId?.let {
                                    payOrder.oldOrderId = it
                                }
                                // Marks the order as reused, so later steps can tell it apart from
                                // a purchase that was just made.
                                payOrder.channelIsOldOrder = true
                                payOrder.channelOrderId = purchase.orderId
                                payOrder.channelToken = purchase.purchaseToken
                                payOrder.channelSignature = purchase.signature
                                payOrder.channelPurchaseTime = (purchase.purchaseTime).toString()
                                payOrder.channelIsAcknowledged = purchase.isAcknowledged
                                payOrder.channelPurchaseStatus = when (purchase.purchaseState) {
                                    Purchase.PurchaseState.PENDING -> PurchaseStatus.PENDING
                                    Purchase.PurchaseState.PURCHASED -> PurchaseStatus.PURCHASED
                                    Purchase.PurchaseState.UNSPECIFIED_STATE -> PurchaseStatus.FAILED
                                    else -> PurchaseStatus.CANCELLED
                                }
                                payOrder.originalJson = purchase.originalJson
                                mdebug("$tag -> queryPurchase() -> matchPurchaseList.first().purchaseState -》 ${matchPurchaseList[0].purchaseState}")
                                mdebug("$tag -> queryPurchase() -> ${payOrder.orderId} -> oldOrderId:${payOrder.oldOrderId} -> IsAcknowledged : ${payOrder.channelIsAcknowledged}-- channelToken----${payOrder.channelToken}")
                            // Resolves only while the promise is still pending, so a result the
                            // listener already delivered is not overwritten.
                            this.startPurchasePromise?.let {
                                if (it.state == PromiseInterface.PromiseState.PENDING) {
                                    it.resolve(payOrder)
                                }
                            }
                            }
                        } else {
                            // A failed query does not block the purchase; it falls through to
                            // launching a new billing flow.
                            this.getProductInfoByProductId()
                        }
                    } catch (e: Exception) {
                        // An exception is logged and reported, and the purchase promise stays
                        // pending.
                        merror("Google billingClient.queryPurchasesAsync exception: ${e.message}")
                        e.printStackTrace()
                        com.ralsalio.gamekit.android.utils.GameKitBridge.trackingKit?.let {
                            it.logException(
                                GameKitFeatureName.GOOGLE_PAYMENT,
                                Log.getStackTraceString(e)
                            )
                        }
                    }
                }
                // Returning here skips the reject below. That reject runs only when there is no
                // stored order or no client.
                return
            }
        }
        this.startPurchasePromise?.reject(Throwable("pay order is null"))
    }

    /**
     * Fetches the product details, takes the first result and launches the billing flow. The
     * result of the flow comes back later through the listener built in init, not through this
     * callback.
     */
    private fun getProductInfoByProductId() {
        this.startPurchasePayOrder?.let { payOrder: PayOrder ->
            mdebug("$tag -> getProductInfoByProductId() -> ${payOrder.orderId} -> ${payOrder.productId} ${payOrder.paymentPackage.type}")
            val productType =
                if (payOrder.paymentPackage.type == PackageType.RSS) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
            mdebug("startPurchasePayOrder.productType -> ${productType}")
            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(payOrder.productId)
                    .setProductType(productType)
                    .build()
            )
            val params = QueryProductDetailsParams.newBuilder()
            params.setProductList(productList)
            //  backgroiund thread 异步查询
            this.billingClient?.let { billingClient ->
                billingClient.queryProductDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                    mdebug("queryProductDetailsAsync -> ${billingResult.responseCode} -> ${skuDetailsList.size}")
                    when {
                        billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.size > 0 -> {
                            payOrder.channelIsOldOrder = false
                            val productDetails = skuDetailsList.first()
                            mdebug("queryProductDetailsAsync -> only one  -> ${productDetails}")
                            // Resets the local pricing fields: price 0.0, empty currency, and the
                            // country from the device's default locale, not from the store.
                            payOrder.localPrice = 0.0
                            payOrder.localCurrency = ""
                            payOrder.localCountryCode = Locale.getDefault().getCountry()
                            val productDetailsParamsList = if (productDetails.productType == BillingClient.ProductType.SUBS) {
                                val offerList = productDetails.subscriptionOfferDetails
                                // A subscription flow needs an offer token. The first offer's
                                // token is used, or an empty string when no offers are listed.
                                val offerToken = offerList?.get(0)?.offerToken ?: ""
                                mdebug("${productDetails.productId} is SUBS type, offer token: ${offerToken}")
                                listOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                                )
                            } else {
                                listOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                                )
                            }
                            // The account id carries the order id. The profile id joins price,
                            // currency and order id with "|": a payPrice rendering as 4.99 with
                            // currency "USD" and order "A1" gives "4.99|USD|A1", which
                            // queryPurchase later reads back.
                            val billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(payOrder.orderId)
                                .setObfuscatedProfileId(payOrder.paymentPackage.payPrice.toString() + "|" + payOrder.paymentPackage.payCurrency + "|" + payOrder.orderId)
                                .build()
                            // When there is an activity and a client, the flow is launched and the
                            // callback returns. Otherwise the promise is rejected below.
                            ActivityUtil.getCurrentActivity()?.let { activity: Activity ->
                                if (this.billingClient?.launchBillingFlow(activity, billingFlowParams) != null) {
                                    return@queryProductDetailsAsync
                                }
                            }
                            this.startPurchasePromise?.let {
                                it.reject(Throwable("current activity is null"))
                            }
                        } else -> {
                        // A non-OK result or an empty detail list rejects the promise with the
                        // response code, but only while it is still pending.
                        this.startPurchasePromise?.let {
                            if (it.state == PromiseInterface.PromiseState.PENDING) {
                                it.reject(Throwable("Failed to find product information(${billingResult.responseCode})"))
                            }
                        }
                    }
                    }
                }
                // Returning here skips the reject below, which runs only when there is no stored
                // order or no client.
                return
            }
        }
        this.startPurchasePromise?.reject(Throwable("pay order is null"))
    }

    /**
     * Shows nothing; it resolves at once, so promoteUserInteraction returns an already settled
     * promise for any other failure reason.
     */
    private fun showLoading(promise: Promise<Unit>) {
        mdebug("$tag -> showLoading() ")
        promise.resolve(Unit)
    }

    /**
     * Reconnects through init and then queries every id as an INAPP product. An init failure
     * rejects the result with the connection error.
     */
    override fun getAppStoreProductInfo(productIdList: MutableList<String>): PromiseInterface<MutableList<StoreProductInfo>> {
        val promise : Promise<MutableList<StoreProductInfo>> = Promise<MutableList<StoreProductInfo>>()
        val initPromise = this.init()
        initPromise.then {
            val products = productIdList.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            }
            val productPromise = this@GoogleBilling.getProduct(products)
            productPromise.then { promise.resolve(it) }
            productPromise.otherwise { promise.reject(it) }
        }
        initPromise.otherwise {
            promise.reject(it)
        }
        return promise
    }

    /**
     * An empty id list resolves at once with an empty list, without calling the library. Otherwise
     * the response code is ignored and whatever details come back are mapped. With no client, the
     * promise stays pending.
     */
    internal fun getProduct(productIds: List<QueryProductDetailsParams.Product>): PromiseInterface<MutableList<StoreProductInfo>> {
        val promise: Promise<MutableList<StoreProductInfo>> =
            Promise<MutableList<StoreProductInfo>>()
        if (productIds.isEmpty()) {
            promise.resolve(mutableListOf())
        } else {
            val params = QueryProductDetailsParams.newBuilder()
            params.setProductList(productIds)
            this.billingClient?.let {
                it.queryProductDetailsAsync(params.build()) { _, skuDetailsList ->
                    val storeProductList = mutableListOf<StoreProductInfo>()
                    for (skuDetail in skuDetailsList) {
                        val storeProduct = StoreProductInfo(
                            skuDetail.productId,
                            if (skuDetail.productType == BillingClient.ProductType.SUBS) {
                                // A subscription shows the formatted price of its first offer's
                                // first pricing phase, and a one-time product shows its offer
                                // price. An empty string is used when either is missing.
                                skuDetail.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice ?: ""
                            } else {
                                //一次性商品
                                skuDetail.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                            },
                            skuDetail.title
                        )
                        storeProductList.add(storeProduct)
                    }
                    promise.resolve(storeProductList)
                }
            }
        }
        return promise
    }

    /**
     * First tries the store app's details page, limited to the store package. If no activity
     * handles that, it falls back to the web details page in any app that can view it, and only
     * logs when neither resolves.
     */
    override fun showAppDetail() {
        try {
            ActivityUtil.getCurrentActivity()?.let {
                val packageName = GameKitBridge.baseGameKit?.clientInfo?.packageName
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=${packageName}")
                intent.setPackage("com.android.vending")
                if (intent.resolveActivity(it.packageManager) != null) {
                    it.startActivity(intent)
                } else {
                    val alternativeIntent = Intent(Intent.ACTION_VIEW)
                    alternativeIntent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=${packageName}")
                    if (alternativeIntent.resolveActivity(it.packageManager) != null) {
                        it.startActivity(alternativeIntent)
                    } else {
                        minfo("GoogleMarket Intent not found")
                    }
                }
            } ?: merror("current activity is null")
        } catch (e: ActivityNotFoundException) {
            minfo("GoogleMarket Intent not found")
        }
    }

    /**
     * Requests review info and then launches the review flow. The finished flow does not say
     * whether the user reviewed, so it is only logged, and a failed request logs the exception
     * message.
     */
    override fun showAppReview(inApp: Boolean) {
        ActivityUtil.getCurrentActivity()?.let {
            val manager = ReviewManagerFactory.create(it)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(it, reviewInfo)
                    flow.addOnCompleteListener { flowTask -> // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                        minfo("GoogleMarket review finished. $flowTask")
                       }
                } else {
                    // There was some problem, continue regardless of the result.
                    task.exception?.let { e ->
                        merror(e.message ?: "")
                    }
                }
              }
        } ?: merror("current activity is null")
    }
}
