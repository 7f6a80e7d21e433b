// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): loadAd marks the ad
// loaded at once; show() shows nothing and reports the ad closed to the listener.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        isLoaded = false
        adListener?.onAdClosed()
    }
}
