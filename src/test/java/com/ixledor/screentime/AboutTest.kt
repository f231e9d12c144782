/*
 * Tests the About screen and the donate flow under Robolectric through AppTest's helpers. Each
 * test launches MainActivity, clicks a row, lets the main looper run with idle(), and then checks
 * the activities started, the latest dialog, the toast and the flags that Util.getBoolean reads.
 * openAbout and clickAndNextIntent cut the repeated open-and-click steps.
 */
package com.ixledor.screentime

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

class AboutTest : AppTest() {

    /**
     * idle() lets the click's screen change finish before the test looks for the About views.
     */
    private fun openAbout(): MainActivity = launch().also {
        it.view<View>(R.id.aboutContainer).performClick()
        idle()
    }

    private fun MainActivity.clickAndNextIntent(id: Int): Intent {
        view<View>(id).performClick()
        // Returns the next activity start that Robolectric recorded, and consumes it, so each call
        // reads the intent of its own click.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun aboutShowsTheVersionAndItsRowsStartTheirIntents() {
        val activity = openAbout()
        assertEquals("Version: 1.0.9", activity.view<TextView>(R.id.version).text)
        assertTrue(activity.clickAndNextIntent(R.id.devPage).dataString!!.contains("/store/apps/dev"))
        assertEquals(Intent.ACTION_VIEW, activity.clickAndNextIntent(R.id.privacyPolicy).action)
        // Share and feedback start an outer intent that carries the real one in EXTRA_INTENT, so
        // the test reads the action from there.
        val share = activity.clickAndNextIntent(R.id.share).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val mail = activity.clickAndNextIntent(R.id.feedback).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)

        activity.view<View>(R.id.review).performClick()
        idle()
        assertNotNull(latestDialog().findViewById(R.id.dialog_rating_rating_bar))
    }

    @Test
    fun fiveStarsOpenTheStoreAndStopAsking() {
        val activity = openAbout()
        activity.view<View>(R.id.review).performClick()
        idle()
        // Setting the rating alone is enough; the dialog reacts without a button press.
        latestDialog().findViewById<RatingBar>(R.id.dialog_rating_rating_bar).rating = 5f
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // Five stars must also write false to ASK_REVIEW. The default of true makes the check fail
        // if nothing was stored.
        assertFalse(Util.getBoolean(app, "ASK_REVIEW", true))
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun fewerStarsAskForFeedbackWhichMustNotBeEmpty() {
        val activity = openAbout()
        activity.view<View>(R.id.review).performClick()
        idle()
        val dialog = latestDialog()
        dialog.findViewById<RatingBar>(R.id.dialog_rating_rating_bar).rating = 3f
        val feedback = dialog.findViewById<EditText>(R.id.dialog_rating_feedback)
        assertEquals(View.VISIBLE, feedback.visibility)
        // With the default of true, this passes only if a rating below five leaves the flag true
        // or unset.
        assertTrue(Util.getBoolean(app, "ASK_REVIEW", true))

        dialog.findViewById<View>(R.id.dialog_rating_button_feedback_submit).performClick()
        // An empty submit sets an animation on the field and keeps the dialog open rather than
        // sending anything.
        assertNotNull(feedback.animation)
        assertTrue(dialog.isShowing)

        feedback.setText("More games please")
        dialog.findViewById<View>(R.id.dialog_rating_button_feedback_submit).performClick()
        assertEquals(app.getString(R.string.thank_you_very_much), ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun donateRequestsTheChosenPackAndOnlyItsPurchaseSetsPremium() {
        // The donate request needs an active network, so the test reports a connected Wi-Fi
        // connection first.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val activity = launch()
        activity.view<View>(R.id.donateContainer).performClick()
        idle()
        val dialog = latestAlert()
        dialog.findViewById<View>(R.id.buy_a_coffee).performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Choosing a pack and confirming only asks for the purchase; premium stays off until a
        // purchase update arrives.
        assertFalse(Util.getBoolean(app, "PREMIUM_VERSION", false))

        activity.onPurchasesUpdated(listOf(Purchase("money_pack_3", "token-3")))
        // An update for another pack, money_pack_3, leaves premium off; only money_pack_2 turns it
        // on.
        assertFalse(Util.getBoolean(app, "PREMIUM_VERSION", false))
        activity.onPurchasesUpdated(listOf(Purchase("money_pack_2", "token-2")))
        assertTrue(Util.getBoolean(app, "PREMIUM_VERSION", false))
    }
}
