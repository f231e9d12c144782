// Stand-in for the ad service, which is not rebuilt here: no banner is added.
package com.ixledor.screentime.util.ads

import android.content.Context
import android.widget.FrameLayout

object AdUtils {
    fun addBannerAdsToContainer(context: Context, container: FrameLayout) {
    }
}
