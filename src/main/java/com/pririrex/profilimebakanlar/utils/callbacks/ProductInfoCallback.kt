/*
 * Receives a product-info query outcome: the result on success, the exception on failure.
 */
package com.pririrex.profilimebakanlar.utils.callbacks

import com.huawei.hms.iap.entity.ProductInfoResult

interface ProductInfoCallback {
    fun onSuccess(result: ProductInfoResult)
    fun onFailure(e: Exception)
}
