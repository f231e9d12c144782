// Stand-in for the ad service, which is not rebuilt here: no interstitial is loaded or shown.
package com.ixledor.screentime.util.ads

import android.app.Activity

object InterstitialAdUtils {
    fun init(activity: Activity) {
    }

    fun show() {
    }
}
