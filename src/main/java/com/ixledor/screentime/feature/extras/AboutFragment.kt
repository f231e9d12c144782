/*
 * Shows the about screen, with the version text and rows that open review, developer page, privacy
 * policy, share and feedback actions. It shows a banner ad unless the premium flag is stored as
 * true. It talks to the activity only through mainViewModel events: on resume it sets the back
 * button and title, and when its view is destroyed it fires showInAdsEvent.
 */
package com.ixledor.screentime.feature.extras

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.util.Util
import com.ixledor.screentime.util.ads.AdUtils
import com.arainyday.pubgmode.gamemode.R

class AboutFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_about
    }

    override fun onViewCreated(view: View?) {
        val appInfo =  requireView().findViewById<TextView>(R.id.version)
        // The version number is fixed in this string, so it needs a manual update with each
        // release.
        appInfo.text = "${getString(R.string.version)}: 1.0.9"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<RelativeLayout>(R.id.review).setOnClickListener {
            // Review handling is left to whoever observes reviewEvent, not done in this fragment.
            mainViewModel.reviewEvent.call()
        }

        requireView().findViewById<RelativeLayout>(R.id.devPage).setOnClickListener {
            Util.viewDevPage(context!!)
        }

        requireView().findViewById<RelativeLayout>(R.id.privacyPolicy).setOnClickListener {
            Util.viewPrivacy(context!!)
        }

        requireView().findViewById<RelativeLayout>(R.id.share).setOnClickListener {
            Util.share(context!!)
        }

        requireView().findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            Util.sendEmail(context!!)
        }

        // A missing PREMIUM_VERSION entry reads as false, so the banner shows unless true was
        // stored.
        if (!Util.getBoolean(context!!, "PREMIUM_VERSION", false))
            AdUtils.addBannerAdsToContainer(context!!, requireView().findViewById<FrameLayout>(R.id.fl_banner_ads_container1))
    }

    override fun onResume() {
        super.onResume()
        // These are set on every resume, so coming back from another screen restores the back
        // button and title.
        mainViewModel.showBackButtonEvent.value = true
        mainViewModel.showTitleEvent.value = getString(R.string.about)
    }

    override fun onDestroyView() {
        // This fires on every view teardown, so leaving the screen always signals showInAdsEvent.
        mainViewModel.showInAdsEvent.call()
        super.onDestroyView()
    }
}
