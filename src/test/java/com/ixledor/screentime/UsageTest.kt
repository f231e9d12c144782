/*
 * Robolectric tests for the app usage screens, fed with usage events that place five sessions on
 * yesterday's date. The details screen lists yesterday's apps with time, session count and share,
 * can be re-sorted, and opens one app's sessions, with back leading to the list again. The unlocks
 * screen counts foregrounds that follow a background by more than a second. "com.launcher" is
 * registered as the home app, and its session is left out of the list.
 */
package com.ixledor.screentime

import android.app.AlertDialog
import android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.util.AppUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UsageTest : AppTest() {
    /**
     * 10:00 yesterday (10 * 3 600 000 ms after its start). Each session's start is an offset from
     * it.
     */
    private val day = AppUtil.getYesterdayStart() + 10 * 3600_000L

    @Before
    fun phoneWithAppsUsedYesterday() {
        installApp("com.a", "Alpha")
        installApp("com.b", "Beta")
        installApp("com.launcher", "Launcher")
        // Makes "com.launcher" resolve as the home screen app.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.launcher"; name = "Home" } })
        session("com.a", 0, 60_000)
        session("com.a", 100_000, 500)
        session("com.launcher", 120_000, 30_000)
        session("com.b", 200_000, 180_000)
        // Alpha has sessions of 60 s, 0.5 s and 30 s, Beta one of 180 s, and the launcher one of
        // 30 s.
        session("com.a", 400_000, 30_000)
    }

    private fun session(pkg: String, start: Long, length: Long) {
        usageEvent(pkg, day + start, MOVE_TO_FOREGROUND)
        usageEvent(pkg, day + start + length, MOVE_TO_BACKGROUND)
    }

    private fun MainActivity.yesterday() {
        // Spinner position 1 selects yesterday.
        view<Spinner>(R.id.spinner).setSelection(1)
        idle()
    }

    private fun RecyclerView.text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()

    @Test
    fun appUsageListsYesterdaysAppsWithTheirShares() {
        val activity = launch("DETAILS_TAG")
        activity.yesterday()
        val list = activity.view<RecyclerView>(R.id.recyclerView)
        // Two rows: Beta and Alpha, without the launcher.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Beta", list.text(0, R.id.app_name))
        assertEquals("3m 00s - 1 time", list.text(0, R.id.app_time))
        // Beta's share is 180 s of the 270 s total, 66.7 %, shown as 66.
        assertEquals(66, list.row(0).findViewById<ProgressBar>(R.id.progressBar).progress)
        // Alpha counts 60 s + 30 s = 1m 30s in 2 sessions; the 0.5 s one appears in neither
        // figure.
        assertEquals("1m 30s - 2 times", list.text(1, R.id.app_time))
        // Total is 180 s + 90 s = 4m 30s.
        assertEquals("4m 30s", activity.view<TextView>(R.id.unlocks).text)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.swipe_refresh).visibility)
    }

    @Test
    fun sortChoiceReordersTheList() {
        val activity = launch("DETAILS_TAG")
        activity.yesterday()
        activity.view<View>(R.id.sort).performClick()
        // Sort item 2 puts Alpha first.
        shadowOf(latestAlert()).clickOnItem(2)
        idle()
        assertEquals("Alpha", activity.view<RecyclerView>(R.id.recyclerView).text(0, R.id.app_name))
    }

    @Test
    fun aRowOpensItsSessionsNewestFirstAndBackReloadsTheList() {
        val activity = launch("DETAILS_TAG")
        activity.yesterday()
        activity.view<RecyclerView>(R.id.recyclerView).row(1).performClick()
        idle()
        assertEquals("Alpha", activity.view<TextView>(R.id.appName).text)
        assertEquals("com.a", activity.view<TextView>(R.id.packageNameText).text)
        assertEquals("1m 30s - 2 times", activity.view<TextView>(R.id.appUsage).text)
        val sessions = activity.view<RecyclerView>(R.id.recyclerView)
        assertEquals(2, sessions.adapter!!.itemCount)
        // Newest first: the 30 s session at 400 000 ms comes before the 60 s one at 0. The 0.5 s
        // session has no row.
        assertEquals("30s", sessions.text(0, R.id.text_timeline_title))
        assertEquals("1m 00s", sessions.text(1, R.id.text_timeline_title))

        activity.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.swipe_refresh).visibility)
        // Back shows the list again with its loading view hidden.
        assertEquals(View.GONE, activity.view<View>(R.id.loading).visibility)
    }

    @Test
    fun unlocksCountForegroundsMoreThanASecondAfterBackground() {
        // Comes 500 ms after Alpha's last background at 430 000 ms, inside the one-second gap, so
        // the count stays at 4.
        usageEvent("com.b", day + 430_500, MOVE_TO_FOREGROUND)
        val activity = launch("UNLOCKS_TAG")
        activity.yesterday()
        assertEquals("4 times", activity.view<TextView>(R.id.unlocks).text)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.enable).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.loading).visibility)
    }

    @Test
    fun leavingAScreenBeforeOrDuringItsLoad() = listOf("DETAILS_TAG", "APP_USAGE_DETAIL_TAG", "UNLOCKS_TAG").forEach {
        backBeforeTheLoad(it)
        homeDuringTheLoad(it)
    }
}
