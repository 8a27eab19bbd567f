// Stand-in for the Google Mobile Ads SDK classes that AdmobBannerView calls: a plain view that
// loads no ad.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : View(context) {
    var adUnitId = ""

    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {}
}
