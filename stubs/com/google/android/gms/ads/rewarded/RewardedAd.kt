// Stands in for the Mobile Ads rewarded ad: no ad network here, so every load fails.
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

object RewardedAd {
    /**
     * Every load fails at once with no fill, whereas the Mobile Ads SDK requests an ad over the
     * network and may load one.
     */
    fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
        callback.onAdFailedToLoad(LoadAdError(3, "No fill"))
}
