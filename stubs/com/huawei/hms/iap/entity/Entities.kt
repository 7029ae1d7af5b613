// Stands in for the Huawei IAP request and result entities.
package com.huawei.hms.iap.entity

class OwnedPurchasesReq { var priceType = 0 }
class ProductInfoReq { var priceType = 0; var productIds = listOf<String>() }
class PurchaseIntentReq { var productId = ""; var priceType = 0 }
class IsEnvReadyResult
/**
 * Holds bare product IDs here, not purchase-data JSON strings as in HMS IAP.
 */
class OwnedPurchasesResult(val inAppPurchaseDataList: List<String>)
class ProductInfo(val productId: String)
class ProductInfoResult(val productInfoList: List<ProductInfo>)
class PurchaseIntentResult
