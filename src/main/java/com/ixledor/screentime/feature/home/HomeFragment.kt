/*
 * Drives the home screen of the screen-time app, a list of rows that toggle game mode, choose the
 * block type and open other screens. Navigation goes out through mainViewModel events. Settings
 * are read from and written to Util's boolean preferences under Constant keys. The game-mode
 * switch is kept in step with notification-listener access: turning it on asks for access when it
 * is missing, and onResume forces it off while access is absent. onCreate also starts a background
 * cleanup of old data in AppRepository, and onStop clears that subscription.
 */
package com.ixledor.screentime.feature.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.data.AppItem
import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util
import com.ixledor.screentime.util.ads.AdUtils
import com.arainyday.pubgmode.gamemode.R

import es.dmoral.toasty.Toasty

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HomeFragment : BaseFragment() {

    override fun onViewCreated(view: View?) {

        // Each navigation row posts a Constant tag to showFragmentEvent; the receiver of that
        // event decides which screen opens.
        this.view!!.findViewById<RelativeLayout>(R.id.settingsContainer).setOnClickListener { mainViewModel.showFragmentEvent.value = Constant.SECURITY_TAG }

        // Tapping anywhere on the row flips the switch, so the whole row acts as the toggle.
        this.view!!.findViewById<RelativeLayout>(R.id.downtimeContainer).setOnClickListener {
            this.view!!.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked =
                    !this.view!!.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked
        }

        // The banner is added only while the PREMIUM_VERSION preference is false; its default is
        // false, so a fresh install shows ads.
        if (!Util.getBoolean(context!!, "PREMIUM_VERSION", false))
            AdUtils.addBannerAdsToContainer(context!!, this.view!!.findViewById<FrameLayout>(R.id.fl_banner_ads_container))

        this.view!!.findViewById<RelativeLayout>(R.id.gammodeTypeContainer).setOnClickListener {
            callSelectType()
        }

        this.view!!.findViewById<RelativeLayout>(R.id.appLimitsContainer).setOnClickListener {
            mainViewModel.showFragmentEvent.value = Constant.DOWNTIME_TAG
        }

        this.view!!.findViewById<RelativeLayout>(R.id.aboutContainer).setOnClickListener {
            mainViewModel.showFragmentEvent.value = Constant.ABOUT_TAG
        }

        // Saves the new state under Constant.GAMEMODE before anything else, so the preference
        // follows the switch even if the access dialog is then cancelled.
        this.view!!.findViewById<SwitchButton>(R.id.downtimeCheck).setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                Util.setBoolean(context!!, Constant.GAMEMODE, isChecked)
                if (isChecked){
                    // Enabling is only prompted when notification-listener access is missing; with
                    // access already granted no dialog appears.
                    if (!Util.isNotificationServiceEnabled(context!!))
                        askNotificationAccess()
                }
                this@HomeFragment.view!!.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked = isChecked

                if (isChecked)
                    // Only enabling is logged; turning the switch off posts nothing to
                    // updateLogEvent.
                    mainViewModel.updateLogEvent.value = "Gamemode enable"
            }
        })

        this.view!!.findViewById<SwitchButton>(R.id.downtimeCheck).setOnClickListener {
        }

        this.view!!.findViewById<RelativeLayout>(R.id.donateContainer).setOnClickListener {
            mainViewModel.upgradeEvent.call()
        }

    }

    /**
     * With check false it hides the dividers, the downtime and app-limits rows and the
     * settings/donate/about block; with true it shows them all.
     */
    private fun updateButton(check: Boolean) {
        if (!check) {
            view!!.findViewById<View>(R.id.firstDivider).visibility = View.GONE
            view!!.findViewById<View>(R.id.secondDevider).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.downtimeContainer).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.appLimitsContainer).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.settingsDonateAboutContainer).visibility = View.GONE
        } else {
            view!!.findViewById<LinearLayout>(R.id.settingsDonateAboutContainer).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.firstDivider).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.secondDevider).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.downtimeContainer).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.appLimitsContainer).visibility = View.VISIBLE
        }
        // updateSelectType runs after the visibility block, so its choice for appLimitsContainer
        // overrides the one set above. With IS_BLOCK_ALL unset it defaults to true, giving type 0
        // and a hidden app-limits row.
        if (Util.getBoolean(context!!, Constant.IS_BLOCK_ALL, true)) {
            updateSelectType(0)
        } else {
            updateSelectType(1)
        }
    }

    /**
     * A touch outside does not dismiss this dialog, so the user normally picks OK or Cancel.
     */
    private fun askNotificationAccess(){
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(getString(R.string.notification_access))
        builder.setMessage(getString(R.string.notification_access_sum))
        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            Toasty.info(
                context!!,
                getString(R.string.grant_permission_guide),
                Toast.LENGTH_LONG, false
            ).show()
            // Opens the system notification-listener settings by its action string; the toast
            // shown just before guides the user while there.
            startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))

        }
        // Cancel turns the switch off only if access is still missing, so a user who granted
        // access meanwhile keeps game mode on.
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> if (!Util.isNotificationServiceEnabled(context!!)) view!!.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked = false }
        val dialog = builder.create()
        dialog.window?.attributes?.windowAnimations = R.style.DialogTheme
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * selectedType is a local captured by the row and OK listeners; the preference changes only
     * when OK is pressed, so closing the dialog any other way keeps the old type.
     */
    private fun callSelectType() {
        // 0 = block all, 1 = block only the chosen apps
        var selectedType = 0
        val customView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_type, null)
        val builder = android.app.AlertDialog.Builder(context)
        builder.setView(customView)
        builder.setTitle(resources.getString(R.string.game_block_type))

        val blockAllCheck = customView.findViewById<RadioButton>(R.id.buy_premium_check)
        val blockChosenCheck = customView.findViewById<RadioButton>(R.id.buy_a_coffee_check)
        val blockAllLayout = customView.findViewById<LinearLayout>(R.id.buy_premium)
        val blockChosenLayout = customView.findViewById<LinearLayout>(R.id.buy_a_coffee)

        // Starts the dialog on the stored type, for example IS_BLOCK_ALL false checks the second
        // button and sets selectedType to 1.
        if (Util.getBoolean(context!!, Constant.IS_BLOCK_ALL, true)) {
            blockAllCheck.isChecked = true
            blockChosenCheck.isChecked = false
            selectedType = 0
        } else {
            blockAllCheck.isChecked = false
            blockChosenCheck.isChecked = true
            selectedType = 1
        }
        builder.setPositiveButton(getString(R.string.ok)) { dialog, _ ->
            dialog.cancel()
            // updateSelectType both refreshes the home rows and writes IS_BLOCK_ALL, so OK is the
            // only place this dialog persists a choice.
            updateSelectType(selectedType)
            // Type 1 means only chosen apps are blocked, so the user is told to go and pick them.
            if (selectedType == 1) {
                Toasty.info(context!!, getString(R.string.go_to_choose_app), Toast.LENGTH_LONG, false).show()
            }

        }

        // Both buttons are set by hand on each row tap so that exactly one shows as checked.
        blockAllLayout.setOnClickListener {
            blockAllCheck.isChecked = true
            blockChosenCheck.isChecked = false
            selectedType = 0
        }

        blockChosenLayout.setOnClickListener {
            blockAllCheck.isChecked = false
            blockChosenCheck.isChecked = true
            selectedType = 1
        }

        val dialog = builder.create()
        dialog.window?.attributes?.windowAnimations = R.style.DialogTheme
        dialog.show()
    }

    /**
     * Any value other than 0 is treated as blocking only chosen apps. Type 0 stores true and hides
     * app limits; for example 1 stores false and shows that row.
     */
    private fun updateSelectType(type: Int) {
        if (type == 0) {
            view!!.findViewById<TextView>(R.id.typeDescription).text = resources.getString(R.string.block_type_all)
            view!!.findViewById<RelativeLayout>(R.id.appLimitsContainer).visibility = View.GONE
            Util.setBoolean(context!!, Constant.IS_BLOCK_ALL, true)
        } else {
            view!!.findViewById<TextView>(R.id.typeDescription).text = resources.getString(R.string.block_type_specific)
            view!!.findViewById<RelativeLayout>(R.id.appLimitsContainer).visibility = View.VISIBLE
            Util.setBoolean(context!!, Constant.IS_BLOCK_ALL, false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // SCREEN_TIME defaults to true, so every row stays visible unless it was stored as false.
        updateButton(Util.getBoolean(context!!, Constant.SCREEN_TIME, true))
        // onResume runs after this and sets the switch again from GAMEMODE with a default of
        // false, so its value is the one that remains.
        view!!.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked = Util.getBoolean(context!!, Constant.GAMEMODE, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callClearOldData()
    }

    private fun callClearOldData() {
        // subscribeOn(newThread) puts deleteOldData on a new thread; the last observeOn delivers
        // the log call on the main thread. The disposable is kept so onStop can clear it.
        compositeDisposable.add(Observable.fromCallable { AppRepository.getInstance(context!!).deleteOldData() }
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { Util.log("clear old data") })
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.showTitleEvent.value = getString(R.string.app_name)
        mainViewModel.showBackButtonEvent.value = false
        // Restores the stored state, defaulting to off when nothing is saved yet.
        view!!.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked = Util.getBoolean(context!!, Constant.GAMEMODE, false)

        // When access is absent the switch is forced off and false is stored. Otherwise the
        // current switch state is written back unchanged.
        if (!Util.isNotificationServiceEnabled(context!!)){
            view!!.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked = false
            Util.setBoolean(context!!, Constant.GAMEMODE, view!!.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked)
        }
        else {
            Util.setBoolean(context!!, Constant.GAMEMODE, view!!.findViewById<SwitchButton>(R.id.downtimeCheck).isChecked)
        }
    }

    override fun onStop() {
        // clear disposes the pending cleanup subscription but leaves the container usable for
        // later additions.
        compositeDisposable.clear()
        super.onStop()
    }

    /**
     * Linear scan that returns the first item whose mPackageName equals packageName, or null for
     * an empty list or no match.
     */
    private fun containItem(appItemList: List<AppItem>, packageName: String): AppItem? {
        for (appItem in appItemList) {
            if (appItem.mPackageName == packageName) {
                return appItem
            }
        }
        return null
    }

    /**
     * The layout resource for this fragment's view.
     */
    override fun getLayoutId(): Int {
        return R.layout.home_fragment
    }


}
