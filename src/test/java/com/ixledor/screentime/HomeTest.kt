/*
 * Robolectric tests for the home screen of MainActivity. Launching it counts opens in
 * "COUNT_OPEN", which later decides whether the rating dialog appears. The game-mode switch stays
 * on only while notification access is granted. The block-type dialog stores "IS_BLOCK_ALL" and
 * shows or hides the choose-apps row. A launch also deletes notifications stored before the start
 * of yesterday.
 */
package com.ixledor.screentime

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.db.entity.NotificationItem
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    @Test
    fun launchShowsHomeAndCountsTheOpen() {
        val activity = launch()
        assertEquals("Game Mode", activity.title)
        // The home screen shows no up arrow in the action bar.
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.settingsContainer).visibility)
        // A fresh install counts its first launch as 1.
        assertEquals(1, Util.getInt(app, "COUNT_OPEN", 0))

        shadowOf(activity).clickMenuItem(R.id.setting)
        assertNotNull(latestDialog().findViewById(R.id.buy_premium))
    }

    @Test
    fun ratingDialogOnlyAfterFourOpensWhileAskReviewHolds() {
        // Starting from 3 stored opens, the first launch shows no rating dialog and the second one
        // does.
        Util.setInt(app, "COUNT_OPEN", 3)
        launch()
        assertNull(ShadowDialog.getShownDialogs().firstOrNull { it.findViewById<View>(R.id.dialog_rating_rating_bar) != null })

        launch()
        assertNotNull(latestDialog().findViewById(R.id.dialog_rating_rating_bar))

        // Clears the dialogs recorded so far, so the check below sees only the next launch.
        ShadowDialog.reset()
        Util.setInt(app, "COUNT_OPEN", 4)
        // With "ASK_REVIEW" false, a count of 4 that would otherwise lead to the dialog gives
        // none.
        Util.setBoolean(app, "ASK_REVIEW", false)
        launch()
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.dialog_rating_rating_bar) != null })
    }

    @Test
    fun gameModeSwitchAsksForNotificationAccessAndCancelTurnsItOff() {
        Util.setBoolean(app, "GAMEMODE", false)
        val activity = launch()
        // The tap turns the switch on and saves it at once, before notification access is granted,
        // and then opens a dialog about that access.
        activity.view<View>(R.id.downtimeContainer).performClick()
        assertTrue(activity.view<SwitchButton>(R.id.downtimeCheck).isChecked)
        assertTrue(Util.getBoolean(app, "GAMEMODE", false))

        val dialog = latestDialog() as androidx.appcompat.app.AlertDialog
        // Cancelling that dialog undoes both the switch and the stored value.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.view<SwitchButton>(R.id.downtimeCheck).isChecked)
        assertFalse(Util.getBoolean(app, "GAMEMODE", true))
    }

    @Test
    fun gameModeStaysOnlyWithNotificationAccess() {
        Util.setBoolean(app, "GAMEMODE", true)
        // A stored true without notification access is reset to false at launch.
        assertFalse(launch().view<SwitchButton>(R.id.downtimeCheck).isChecked)
        assertFalse(Util.getBoolean(app, "GAMEMODE", true))

        grantNotificationAccess()
        Util.setBoolean(app, "GAMEMODE", true)
        assertTrue(launch().view<SwitchButton>(R.id.downtimeCheck).isChecked)
        assertTrue(Util.getBoolean(app, "GAMEMODE", false))
    }

    @Test
    fun blockTypeDialogSavesTheChoiceAndShowsTheChooseAppsRow() {
        val activity = launch()
        assertEquals(View.GONE, activity.view<View>(R.id.appLimitsContainer).visibility)

        activity.view<View>(R.id.gammodeTypeContainer).performClick()
        val dialog = latestDialog() as AlertDialog
        // In this dialog, the view with id buy_a_coffee is the specific-apps option, as the stored
        // false and the description below show.
        dialog.findViewById<View>(R.id.buy_a_coffee).performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertFalse(Util.getBoolean(app, "IS_BLOCK_ALL", true))
        assertEquals(app.getString(R.string.block_type_specific), activity.view<TextView>(R.id.typeDescription).text)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.appLimitsContainer).visibility)
    }

    @Test
    fun homeRemovesNotificationsOlderThanYesterday() {
        val repository = AppRepository.getInstance(app)
        // The two entries sit 1 ms on either side of yesterday's start. Only the later one
        // survives the launch.
        repository.insertNotification(NotificationItem("a.b", "old", "", AppUtil.getYesterdayStart() - 1))
        repository.insertNotification(NotificationItem("a.b", "kept", "", AppUtil.getYesterdayStart() + 1))
        launch()
        val left = AppRepository.getInstance(app).getNotificationsYesterday().blockingGet()
        assertEquals(listOf("kept"), left.map { it.title })
    }
}
