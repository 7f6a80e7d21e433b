// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): an empty request.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
