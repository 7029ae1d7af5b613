/*
 * Receives an owned-purchases query outcome: the result on success, the exception on failure.
 */
package com.pririrex.profilimebakanlar.utils.callbacks

import com.huawei.hms.iap.entity.OwnedPurchasesResult

interface OwnedPurchasesCallback {
    fun onSuccess(result: OwnedPurchasesResult)
    fun onFailure(e: Exception)
}
