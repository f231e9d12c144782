/*
 * Hosts the app's single fragment container and turns events posted by MainViewModel into UI
 * actions: navigation, titles, the back arrow, toasts, full-screen mode, interstitial ads, and the
 * review and donation dialogs. Navigation goes through createNewFragmentForTag, and any tag
 * containing "ROOT" clears the back stack. For donations, buyItem records the chosen product, and
 * onPurchasesUpdated matches returned purchases against it, sets the PREMIUM_VERSION flag that
 * suppresses interstitials, and consumes the purchase. onCreate must run first because it creates
 * the view model, billing manager and analytics instance that the observers and billing calls use.
 */
package com.ixledor.screentime

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ixledor.screentime.billing.BillingManager
import com.ixledor.screentime.data.AppBundle
import com.ixledor.screentime.feature.extras.AboutFragment
import com.ixledor.screentime.feature.extras.AppLimitsFragment
import com.ixledor.screentime.feature.extras.DowntimeFragment
import com.ixledor.screentime.feature.home.HomeFragment
import com.ixledor.screentime.feature.notification.NotificationDetailFragment
import com.ixledor.screentime.feature.notification.NotificationFragment
import com.ixledor.screentime.feature.settings.ChangePatternFragment
import com.ixledor.screentime.feature.settings.LockFragment
import com.ixledor.screentime.feature.settings.SettingsFragment
import com.ixledor.screentime.feature.unlock.UnlocksFragment
import com.ixledor.screentime.feature.usagedetails.AppUsageDetailFragment
import com.ixledor.screentime.feature.usagedetails.AppUsageFragment
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util
import com.ixledor.screentime.util.ads.InterstitialAdUtils
import com.android.billingclient.api.Purchase
import com.arainyday.pubgmode.gamemode.R
import com.google.firebase.analytics.FirebaseAnalytics
import es.dmoral.toasty.Toasty

/**
 * The activity registers itself as its own BillingUpdatesListener when it builds the
 * BillingManager in onCreate, so purchase and consume callbacks arrive in this class.
 */
class MainActivity : AppCompatActivity(), BillingManager.BillingUpdatesListener{
    /**
     * Request code checked in onActivityResult; a result carrying it relaunches MainActivity.
     */
    val REQUEST_USAGE_PERMISSION = 1
    lateinit var mainViewModel: MainViewModel
    lateinit var menu: Menu

    //For Firebase Analytics
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    // billing
    private lateinit var purchases:MutableList<Purchase>
    /**
     * Product id of the purchase in progress, or empty when there is none; buyItem sets it and
     * onPurchasesUpdated clears it once a matching purchase arrives.
     */
    private lateinit var buyItem: String
    private lateinit var mBillingManager: BillingManager

    override fun onBillingClientSetupFinished() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Ads are initialised before the showInAdsEvent observer below can ask InterstitialAdUtils
        // to show one.
        InterstitialAdUtils.init(this)
        //FirebaseAnalytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // billing
        buyItem = ""
        // Collects every purchase list passed to onPurchasesUpdated; this class only ever adds to
        // it.
        purchases = mutableListOf<Purchase>()
        // Passes this activity both as the context and as the listener that receives
        // onPurchasesUpdated and onConsumeFinished.
        mBillingManager = BillingManager(this, this)

        // view model
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        mainViewModel.showBackButtonEvent.observe(this, Observer { this.showBackButton(it) })
        mainViewModel.showFragmentEvent.observe(this, Observer { this.showFragment(it) })
        mainViewModel.showTitleEvent.observe(this, Observer{this.setTitle(it)})
        mainViewModel.donateEvent.observe(this, Observer{})
        mainViewModel.showToastEvent.observe(this, Observer{Toasty.info(this, it, Toast.LENGTH_SHORT, false).show()})
        // Uses the same name as the String observer above but resolves to the private AppBundle
        // overload, which also logs the tag and attaches the bundle as fragment arguments.
        mainViewModel.showFragmentWithBundleEvent.observe(this, Observer{this.showFragment(it)})
        mainViewModel.backEvent.observe(this, Observer{this.onBackPressed()})
        mainViewModel.reviewEvent.observe(this, Observer{
            logEventFirebase("Review")
            askReview()
        })
        mainViewModel.upgradeEvent.observe(this, Observer{
            logEventFirebase("Donate")
            callDonate()
        })
        mainViewModel.finishAppEvent.observe(this, Observer{finish()})
        // The flag is inverted: a true full-screen event hides the action bar, and false shows it
        // again.
        mainViewModel.showFullScreenEvent.observe(this, Observer{this.showActionBar(!it)})
        mainViewModel.showInAdsEvent.observe(this, Observer{
            // Users marked premium by onPurchasesUpdated never reach InterstitialAdUtils.show; for
            // everyone else each event logs and requests an ad.
            if (!Util.getBoolean(this, "PREMIUM_VERSION", false)){
                logEventFirebase("Show interstitial")
                InterstitialAdUtils.show()
            }
        })
        mainViewModel.updateLogEvent.observe(this, Observer{logEventFirebase(it)})
        //Flat actionBar
        val actionBar = supportActionBar
        // Zero elevation removes the shadow under the action bar so it sits flat against the
        // content.
        actionBar?.elevation = 0f

        // Runs on every creation, including recreation, so each time the container starts with a
        // fresh HomeFragment as the root screen.
        showFragment(Constant.HOME_TAG)

        // Counts app opens in a wrapping counter: the stored value goes up by one while it is at
        // or below REVIEW_MAX_OPEN, and the next launch after that resets it to 0, so the cycle
        // repeats.
        val counterOpen = Util.getInt(this, Constant.REVIEW_COUNT_OPEN, 0)
        Util.setInt(this, Constant.REVIEW_COUNT_OPEN, if (counterOpen <= Constant.REVIEW_MAX_OPEN) counterOpen +1 else 0)
        // The check uses the value read before incrementing. When the stored count is 4, this
        // launch shows the dialog and 5 is written back. A five-star answer clears REVIEW_ASK and
        // stops all later prompts.
        if (Util.getBoolean(this, Constant.REVIEW_ASK, true) && counterOpen == 4){
            askReview()
        }
    }

    private fun callDonate(){
        // Index of the selected option. The row listeners below capture and update it, and the OK
        // button reads it; its starting value of 0 matches the premium row, which is checked by
        // default.
        var position = 0

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_donate, null)

        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        builder.setTitle(resources.getString(R.string.donate))

        val buyPremiumCheck = dialogView.findViewById<View>(R.id.buy_premium_check) as RadioButton
        val buyACoffeeCheck = dialogView.findViewById<View>(R.id.buy_a_coffee_check) as RadioButton
        val supportTeamCheck = dialogView.findViewById<View>(R.id.support_team_check) as RadioButton

        val buyPremiumLayout = dialogView.findViewById<View>(R.id.buy_premium) as LinearLayout
        val buyACoffeeLayout = dialogView.findViewById<View>(R.id.buy_a_coffee) as LinearLayout
        val supportTeamLayout = dialogView.findViewById<View>(R.id.support_team) as LinearLayout


        buyPremiumCheck.isChecked = true

        builder.setPositiveButton(getString(R.string.ok), object: DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                dialogInterface.cancel()

                // Maps the row index to a product id: 0 (premium) to money_pack_3, 1 (coffee) to
                // money_pack_2, and anything else (support team) to money_pack_1.
                val itemBuy = when(position){
                    0 -> "money_pack_3"
                    1 -> "money_pack_2"
                    else -> "money_pack_1"
                }
                logEventFirebase("Click buy item $itemBuy")

                buyItem(itemBuy)
            }
        })

        // The three rows act as a manual radio group. Each row click checks its own button,
        // unchecks the other two and sets position, so the checked button and the purchased
        // product stay in step.
        buyPremiumLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                buyPremiumCheck.isChecked = true
                buyACoffeeCheck.isChecked = false
                supportTeamCheck.isChecked = false
                position = 0
            }
        })

        buyACoffeeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                buyPremiumCheck.isChecked = false
                buyACoffeeCheck.isChecked = true
                supportTeamCheck.isChecked = false
                position = 1
            }
        })

        supportTeamLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                buyPremiumCheck.isChecked = false
                buyACoffeeCheck.isChecked = false
                supportTeamCheck.isChecked = true
                position = 2
            }
        })


        //show dialog
        val dialog = builder.create()
        // Applies the DialogTheme style's window animations when the dialog opens and closes.
        dialog.window?.attributes?.windowAnimations = R.style.DialogTheme
        dialog.show()
    }
    private fun askReview(){
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rating, null)
        // Uses the AppCompat AlertDialog, unlike callDonate, and creates it before wiring the
        // listeners so that each of them can dismiss it.
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setView(dialogView)


        val alert:androidx.appcompat.app.AlertDialog? = builder.create()
        val titleView = dialogView.findViewById<TextView>(R.id.dialog_rating_title)
        val positiveButton = dialogView.findViewById<TextView>(R.id.dialog_rating_button_positive)

        val feedbackTitleView = dialogView.findViewById<TextView>(R.id.dialog_rating_feedback_title)
        val feedbackSubmitButton = dialogView.findViewById<TextView>(R.id.dialog_rating_button_feedback_submit)
        val feedbackCancelButton = dialogView.findViewById<TextView>(R.id.dialog_rating_button_feedback_cancel)

        val ratingBar  = dialogView.findViewById<RatingBar>(R.id.dialog_rating_rating_bar)
        val iconView = dialogView.findViewById<TextView>(R.id.dialog_rating_icon)
        val feedbackEditText = dialogView.findViewById<EditText>(R.id.dialog_rating_feedback)
        val ratingButtons = dialogView.findViewById<LinearLayout>(R.id.dialog_rating_buttons)
        val feedbackButtons = dialogView.findViewById<LinearLayout>(R.id.dialog_rating_feedback_buttons)

        ratingBar.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener{
            override fun onRatingChanged(bar: RatingBar, f: Float, z: Boolean) {
                // A full five stars sends the user to the Play Store listing and turns off future
                // prompts. Any lower rating switches the same dialog into feedback mode instead of
                // closing it.
                if (f >= 5){
                    val uri = Uri.parse("market://details?id=$packageName")
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                    }
                    Util.setBoolean(this@MainActivity, Constant.REVIEW_ASK, false)
                    alert?.dismiss()
                }else{
                    // Reveals the feedback title, text box and buttons and hides the stars, icon,
                    // title and rating buttons, so the dialog now waits on the submit or cancel
                    // button.
                    feedbackTitleView.visibility = View.VISIBLE
                    feedbackEditText.visibility = View.VISIBLE
                    feedbackButtons.visibility = View.VISIBLE
                    ratingButtons.visibility = View.GONE
                    iconView.visibility = View.GONE
                    titleView.visibility = View.GONE
                    bar.visibility = View.GONE
                }
            }

        }

        positiveButton?.setOnClickListener {
            alert?.dismiss()
        }

        feedbackSubmitButton?.setOnClickListener {
            // Trims every character at or below a space, so input made only of whitespace or
            // control characters counts as empty: it shakes the field and leaves the dialog open.
            val trim = feedbackEditText.text.toString().trim { it <= ' ' }

            if(TextUtils.isEmpty(trim)) {

                val animationShake = AnimationUtils.loadAnimation(this@MainActivity, R.anim.rate_shake)

                feedbackEditText.startAnimation(animationShake)

            }else{
                Toasty.info(this@MainActivity, this@MainActivity.resources.getString(R.string.thank_you_very_much), Toast.LENGTH_SHORT, false)
                    .show()
                alert?.dismiss()
            }
        }

        feedbackCancelButton?.setOnClickListener {
            alert?.dismiss()
        }

        alert?.show()

    }

    /**
     * true shows the action bar and false hides it; the full-screen observer calls this with its
     * flag inverted.
     */
    private fun showActionBar(flag: Boolean){
        if (flag){
            supportActionBar?.show()
        }else{
            supportActionBar?.hide()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            // The up arrow enabled by showBackButton behaves like system back, popping the
            // fragment back stack.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // The menu item with id setting opens the donation dialog.
            R.id.setting -> {
                callDonate()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun showBackButton(show: Boolean){
        supportActionBar?.setDisplayHomeAsUpEnabled(show)
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Util.log("requestCode = ${Util.hasUsagePermission(this)}")
        // On return from the usage-permission request, MainActivity is started again whatever the
        // result code; the log line above records whether permission is now granted.
        if(requestCode == REQUEST_USAGE_PERMISSION){
            startActivity(Intent(this, MainActivity::class.java))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns a new fragment for each known tag and null for any other tag; both showFragment
     * overloads throw when they receive null.
     */
    private fun createNewFragmentForTag(tag: String): Fragment? = when(tag){
        Constant.HOME_TAG -> HomeFragment()
        Constant.DETAILS_TAG -> AppUsageFragment()
        Constant.APP_USAGE_DETAIL_TAG -> AppUsageDetailFragment()
        Constant.SECURITY_TAG -> SettingsFragment()
        Constant.LOCK_TAG -> LockFragment()
        Constant.APP_LIMITS_TAG -> AppLimitsFragment()
        Constant.DOWNTIME_TAG -> DowntimeFragment()
        Constant.UNLOCKS_TAG -> UnlocksFragment()
        Constant.NOTIFICATION_TAG -> NotificationFragment()
        Constant.NOTIFICATON_DETAIL_TAG -> NotificationDetailFragment()
        Constant.ABOUT_TAG -> AboutFragment()
        Constant.CHANGE_PATTERN_TAG -> ChangePatternFragment()
        else -> null
    }

    fun showFragment(tag: String) {
        // Flushes queued transactions first so that the back-stack pop or push below acts on the
        // current state.
        supportFragmentManager.executePendingTransactions()
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = createNewFragmentForTag(tag)
        // Tags containing "ROOT" clear the whole back stack so the new screen becomes the base;
        // other tags are pushed so back returns to the previous screen. The animations are set
        // before replace so they apply to it: enter/exit for the push and popEnter/popExit for
        // going back.
        if (!tag.contains("ROOT")) {
            transaction.addToBackStack(null)
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
        } else {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        if (fragment != null) {
            // commitAllowingStateLoss lets navigation events arriving after onSaveInstanceState
            // commit without throwing, though such a change can be lost if the activity is later
            // restored.
            transaction.replace(R.id.container, fragment, tag).commitAllowingStateLoss()
        } else {
            // An unknown tag throws NullPointerException, and nothing is committed for it.
            throw NullPointerException()
        }
    }

    private fun showFragment(appBundle: AppBundle){
        supportFragmentManager.executePendingTransactions()
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = createNewFragmentForTag(appBundle.tag)

        logEventFirebase("showFragment ${appBundle.tag}")
        if (!appBundle.tag.contains("ROOT")) {

            transaction.addToBackStack(null)
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
        } else {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        if (fragment != null) {
            // The fragment takes the bundle as its arguments before the commit adds it to the
            // container.
            fragment.arguments = appBundle.bundle
            transaction.replace(R.id.container, fragment, appBundle.tag).commitAllowingStateLoss()
        } else {
            throw NullPointerException()
        }
    }

    // billing
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        // Every update is added to purchases, but only a purchase whose sku equals the pending
        // buyItem is acted on. The loop returns after the first match, so each request consumes
        // one purchase.
        this.purchases.addAll(purchases)
        if (buyItem != null && buyItem.isNotEmpty()){
            purchases.forEach {
                if (it.sku == buyItem){
                    logEventFirebase("Bought $buyItem")
                    // Any of the three packs unlocks premium, since all of them set the same
                    // PREMIUM_VERSION flag.
                    Util.setBoolean(this, "PREMIUM_VERSION", true)
                    // Consuming the token lets the same pack be bought again later, and clearing
                    // buyItem keeps later updates from matching the same request.
                    consumeByToken(it.purchaseToken)
                    buyItem = ""
                    return
                }
            }
        }
    }

    /**
     * Consume results are ignored; premium was already granted before consumeByToken was called.
     */
    override fun onConsumeFinished(token: String, result: Int) {
    }

    fun buyItem(item: String){
        // Without a connection nothing happens and no message is shown. Otherwise the product id
        // is stored before the purchase starts so that onPurchasesUpdated can recognise the
        // result.
        if (Util.isConnectInternet(this)){
            buyItem = item
            mBillingManager.buyItem(item)
        }
    }

    fun consumeByToken(token: String){
        mBillingManager.consumeAsync(token)
    }

    //Firebase Analytics
    fun logEventFirebase(eventName: String) {
        // Every event carries the same constant parameter. If mFirebaseAnalytics has not been set
        // yet, the safe call drops the event.
        val bundle = Bundle()
        bundle.putString("zzz", "zz")
        mFirebaseAnalytics?.logEvent(eventName, bundle)
    }

}
