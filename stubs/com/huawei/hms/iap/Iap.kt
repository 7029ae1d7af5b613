// Stands in for Huawei IAP: purchases fail (unpaid) unless a test sets paidForTest; those made then are owned.
package com.huawei.hms.iap

import android.content.Context
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.entity.*

object Iap {
    internal val owned = mutableListOf<String>()
    var paidForTest = false
        set(v) { field = v; owned.clear() }

    fun getIapClient(context: Context) = IapClient()
}

class IapClient internal constructor() {
    fun isEnvReady() = Task(Result.success(IsEnvReadyResult()))

    fun obtainOwnedPurchases(req: OwnedPurchasesReq) = Task(Result.success(OwnedPurchasesResult(Iap.owned.toList())))

    fun obtainProductInfo(req: ProductInfoReq) = Task(Result.success(ProductInfoResult(req.productIds.map(::ProductInfo))))

    /**
     * Marks the product as owned at once, without the payment screen that HMS IAP shows first.
     */
    fun createPurchaseIntent(req: PurchaseIntentReq) = Task(
        if (Iap.paidForTest) Result.success(PurchaseIntentResult().also { Iap.owned += req.productId })
        else Result.failure(Exception("Payment declined"))
    )
}
