/*
 * Shows the lock settings screen and sends each choice through mainViewModel events. The
 * fingerprint row opens the system security settings, and the pattern row and the change-pattern
 * entry both show the CHANGE_PATTERN_TAG fragment. The checkboxes and the visibility of the change
 * entry are read from stored preferences once, when the activity is created.
 */
package com.ixledor.screentime.feature.settings

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.data.AppBundle
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R

import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : BaseFragment() {
  override fun getLayoutId(): Int {
    return R.layout.fragment_settings
  }

  override fun onViewCreated(view: View?) {
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The fingerprint option is not toggled here; the user is pointed to the system screen to set
    // up fingerprints.
    fingerprintContainer.setOnClickListener {
      mainViewModel.showToastEvent.value = getString(R.string.mb_message_setup_fingerprint)
      startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }

    changePattern.setOnClickListener {
      mainViewModel.showFragmentEvent.value = Constant.CHANGE_PATTERN_TAG
    }

    patternContainer.setOnClickListener {
      callConfirmPattern(2)
    }

    // These values are read only at creation time, so changes made elsewhere appear only after the
    // view is created again.
    fingerprintCheck.isChecked = Util.isFingerprintEnable(context!!)
    patternCheck.isChecked = Util.isPatternEnable(context!!)
    // Without a saved pattern there is nothing to change, so the entry is hidden.
    changePattern.visibility = if (TextUtils.isEmpty(Util.getPattern(context!!))) View.GONE else View.VISIBLE
  }

  // The bundle marks pattern entry as enabled and records which caller opened it as the type
  // value.
  private fun callConfirmPattern(type: Int) {
    val bundle = Bundle()
    bundle.putBoolean(Constant.PASS_FRAGMENT_PATTERN_ENABLE, true)
    bundle.putInt(Constant.PASS_FRAGMENT_PATTERN_FROM, type)
    mainViewModel.showFragmentWithBundleEvent.value = AppBundle(Constant.CHANGE_PATTERN_TAG, bundle)
  }

  override fun onResume() {
    super.onResume()
    mainViewModel.showTitleEvent.value = getString(R.string.settings)
    mainViewModel.showBackButtonEvent.value = true
  }
}
