// Stands in for Google Mobile Ads init and ad request types; no ad network here.
package com.google.android.gms.ads

import android.content.Context

class InitializationStatus

object MobileAds {
    /**
     * Calls the listener at once on the calling thread, whereas Mobile Ads reports completion
     * later, once initialization finishes.
     */
    fun initialize(context: Context, listener: (InitializationStatus) -> Unit) = listener(InitializationStatus())
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)
