// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): no ads are fetched.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, appId: String) = Unit
}
