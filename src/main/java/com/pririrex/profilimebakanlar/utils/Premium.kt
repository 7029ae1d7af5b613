/*
 * Manages a single non-consumable premium product through Huawei IAP. PremiumHolder, created once
 * in App, keeps one PremiumManager and one PremiumRepository. Each private helper turns an IAP
 * task into a callback. purchase chains a product lookup, a purchase intent and an owned-purchases
 * check, then reports the result. The IS_USER_PREMIUM flag that isPremium reads is written by
 * BaseActivity.requestPremiumAccess, not here.
 */
package com.pririrex.profilimebakanlar.utils

import android.content.Context
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.pririrex.profilimebakanlar.AppStorageProvider
import com.pririrex.profilimebakanlar.utils.callbacks.OwnedPurchasesCallback
import com.pririrex.profilimebakanlar.utils.callbacks.ProductInfoCallback
import com.pririrex.profilimebakanlar.utils.callbacks.PurchaseIntentCallback
import com.pririrex.profilimebakanlar.utils.callbacks.VoidCallback

private const val PREMIUM_PRODUCT_ID = "premium"
private const val PRICE_TYPE_NON_CONSUMABLE = 1

class PremiumHolder(context: Context) {
    private val manager = PremiumManager(context)
    private val repository = PremiumRepository()
    fun manager() = manager
    fun repository() = repository
}

class PremiumRepository {
    /**
     * This starts as null, so a listener added before any setValue receives null first.
     */
    private var value: Any? = null
    private val listeners = ArrayList<(Any?) -> Unit>()

    fun setValue(v: Any?) {
        value = v
        // Listeners run in the order they were added, on the caller's thread, and are never
        // removed.
        listeners.forEach { it(v) }
    }

    fun addListener(listener: (Any?) -> Unit) {
        listeners.add(listener)
        // A new listener gets the current value at once, then every later setValue.
        listener(value)
    }
}

/** Premium purchase state over Huawei IAP; each IAP task answers through one of the callbacks. */
class PremiumManager(private val context: Context) {
    /**
     * This is a getter, so Iap.getIapClient is called on every use rather than once.
     */
    private val client get() = Iap.getIapClient(context)

    /**
     * Reads only the stored flag and makes no IAP request.
     */
    fun isPremium(context: Context) = AppStorageProvider.storage().getBoolean("IS_USER_PREMIUM", false)

    /**
     * Calls ready(true) when the IAP environment check succeeds and ready(false) on any failure.
     */
    fun setPremiumListener(ready: (Boolean) -> Unit) = checkEnvironment(object : VoidCallback {
        override fun onSuccess() = ready(true)
        override fun onFailure(e: Exception) = ready(false)
    })

    fun observePremium(listener: (initiated: Boolean, premium: Boolean) -> Unit) =
        obtainOwnedPurchases(object : OwnedPurchasesCallback {
            // premium is true when any non-consumable purchase is owned; the product id is not
            // checked.
            override fun onSuccess(result: OwnedPurchasesResult) =
                listener(true, result.inAppPurchaseDataList.isNotEmpty())

            // initiated is false only here, when the request itself failed.
            override fun onFailure(e: Exception) = listener(false, false)
        })

    fun purchase(done: (Boolean) -> Unit) = obtainProductInfo(object : ProductInfoCallback {
        override fun onSuccess(result: ProductInfoResult) {
            // Only the first product returned is used, and the request asks for PREMIUM_PRODUCT_ID
            // alone.
            createPurchaseIntent(result.productInfoList.first().productId, object : PurchaseIntentCallback {
                // Success here means the purchase intent was created, so done gets the result of a
                // fresh owned-purchases check rather than of the intent itself.
                override fun onSuccess(result: PurchaseIntentResult) = observePremium { _, premium -> done(premium) }
                override fun onFailure(e: Exception) = done(false)
            })
        }

        override fun onFailure(e: Exception) = done(false)
    })

    private fun checkEnvironment(callback: VoidCallback) {
        client.isEnvReady().addOnSuccessListener { callback.onSuccess() }.addOnFailureListener { callback.onFailure(it) }
    }

    private fun obtainOwnedPurchases(callback: OwnedPurchasesCallback) {
        // All three requests use the same price type, so the ownership check, the product lookup
        // and the intent agree on the kind of product.
        client.obtainOwnedPurchases(OwnedPurchasesReq().apply { priceType = PRICE_TYPE_NON_CONSUMABLE })
            .addOnSuccessListener { callback.onSuccess(it) }.addOnFailureListener { callback.onFailure(it) }
    }

    private fun obtainProductInfo(callback: ProductInfoCallback) {
        client.obtainProductInfo(ProductInfoReq().apply {
            priceType = PRICE_TYPE_NON_CONSUMABLE
            productIds = listOf(PREMIUM_PRODUCT_ID)
        }).addOnSuccessListener { callback.onSuccess(it) }.addOnFailureListener { callback.onFailure(it) }
    }

    private fun createPurchaseIntent(productId: String, callback: PurchaseIntentCallback) {
        client.createPurchaseIntent(PurchaseIntentReq().apply {
            this.productId = productId
            priceType = PRICE_TYPE_NON_CONSUMABLE
        }).addOnSuccessListener { callback.onSuccess(it) }.addOnFailureListener { callback.onFailure(it) }
    }
}
