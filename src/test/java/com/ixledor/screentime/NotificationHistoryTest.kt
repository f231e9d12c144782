/*
 * Robolectric tests for the notification history screen and its per-app detail screen. Setup
 * stores today's notifications for two installed apps and for one package that is not installed,
 * plus one from yesterday. The history screen groups today's entries by installed app, counts
 * them, can be re-sorted, and switches to yesterday through the spinner. The detail screen lists
 * one app's entries newest first, and a right swipe deletes one from both the list and the
 * repository.
 */
package com.ixledor.screentime

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.db.entity.NotificationItem
import com.ixledor.screentime.util.AppUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationHistoryTest : AppTest() {
    /**
     * Start of today, read once when the test instance is created. Each stored time below is an
     * offset from it.
     */
    private val today = AppUtil.getTodayStart()

    @Before
    fun storedNotifications() {
        installApp("com.a", "Alpha")
        installApp("com.b", "Beta")
        val repository = AppRepository.getInstance(app)
        repository.insertNotification(NotificationItem("com.a", "first", "hello", today + 1000))
        // An entry with an empty title and content, used by the detail test to show the fallback
        // texts.
        repository.insertNotification(NotificationItem("com.a", "", "", today + 2000))
        repository.insertNotification(NotificationItem("com.a", "third", "bye", today + 3000))
        repository.insertNotification(NotificationItem("com.b", "news", "", today + 4000))
        // "com.gone" is never installed, so its entry is left out of the list and the total.
        repository.insertNotification(NotificationItem("com.gone", "removed app", "", today + 5000))
        repository.insertNotification(NotificationItem("com.b", "old news", "", AppUtil.getYesterdayStart() + 1000))
    }

    private fun RecyclerView.names() = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.app_name).text.toString() }

    @Test
    fun historyGroupsTodaysNotificationsPerInstalledApp() {
        val activity = launch("NOTIFICATION_TAG")
        val list = activity.view<RecyclerView>(R.id.recyclerView)
        // Only Alpha has more than one entry and shows its count in brackets. The total of 4 is
        // Alpha's 3 plus Beta's 1, without "com.gone" and without yesterday's entry.
        assertEquals(listOf("Beta", "Alpha (3)"), list.names())
        assertEquals("4 times", activity.view<TextView>(R.id.total_notifications).text)

        activity.view<android.view.View>(R.id.sort).performClick()
        // Sort option 1 puts Alpha first.
        shadowOf(latestAlert()).clickOnItem(1)
        idle()
        assertEquals(listOf("Alpha (3)", "Beta"), list.names())

        // Spinner position 1 shows yesterday, where only Beta's "old news" exists.
        activity.view<Spinner>(R.id.spinner).setSelection(1)
        idle()
        assertEquals(listOf("Beta"), list.names())
        assertEquals("1 times", activity.view<TextView>(R.id.total_notifications).text)
    }

    @Test
    fun detailListsTheAppsNotificationsNewestFirstAndASwipeDeletesOne() {
        val activity = launch("NOTIFICATION_TAG")
        // Row 1 is Alpha in the default order that the first test shows.
        activity.view<RecyclerView>(R.id.recyclerView).row(1).performClick()
        idle()
        val list = activity.view<RecyclerView>(R.id.recyclerView)
        val titles = (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.title).text.toString() }
        // The empty-titled entry shows the app label, "Alpha", in place of a title.
        assertEquals(listOf("third", "Alpha", "first"), titles)
        assertEquals(app.getString(R.string.no_content), list.row(1).findViewById<TextView>(R.id.content).text)

        list.swipe(0)
        // The repository returns the remaining two in stored order, oldest first, after "third" is
        // deleted.
        assertEquals(listOf("first", ""),
            AppRepository.getInstance(app).getNotificationsTodayById("com.a").blockingGet().map { it.title })
        assertEquals(2, list.adapter!!.itemCount)
    }

    /** Swipes the row at [position] to the right with the finger. */
    private fun RecyclerView.swipe(position: Int) {
        // Every event is sent at the row's vertical centre, and all share the same down time,
        // start.
        val row = row(position)
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, at: Long) = MotionEvent.obtain(start, start + at, action, x, y, 0).also { dispatchTouchEvent(it) }
        touch(MotionEvent.ACTION_DOWN, 10f, 0)
        // Ten moves of 100 px every 10 ms take the finger from x 10 to x 1010 over 100 ms.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, 10f + step * 100, step * 10L)
        touch(MotionEvent.ACTION_UP, 1010f, 110)
        // Lets the swipe's follow-up work run before the caller checks the list.
        idle()
    }

    @Test
    fun leavingAScreenBeforeOrDuringItsLoad() = listOf("NOTIFICATION_TAG", "NOTIFICATON_DETAIL_TAG").forEach {
        backBeforeTheLoad(it)
        homeDuringTheLoad(it)
    }
}
