/*
 * Receives a purchase-intent request outcome: the result on success, the exception on failure.
 */
package com.pririrex.profilimebakanlar.utils.callbacks

import com.huawei.hms.iap.entity.PurchaseIntentResult

interface PurchaseIntentCallback {
    fun onSuccess(result: PurchaseIntentResult)
    fun onFailure(e: Exception)
}
