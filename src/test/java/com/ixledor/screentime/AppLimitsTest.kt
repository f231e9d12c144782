/*
 * Tests the app-limits screen under Robolectric with three installed apps. limits() reads the
 * fragment's list as label plus minutes, and setLimit taps a row and answers the time dialog. The
 * tests check the stored minutes and the order of the list after each change. A limit for package
 * com.a is stored under the key com.al.
 */
package com.ixledor.screentime

import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.feature.extras.AppLimitsFragment
import com.ixledor.screentime.util.Util
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class AppLimitsTest : AppTest() {

    @Before
    fun installApps() {
        installApp("com.b", "Beta")
        installApp("com.a", "Alpha")
        installApp("com.c", "Chess")
        // Gives Chess a 90-minute limit before launch, so it starts in the first group.
        Util.setInt(app, "com.cl", 90)
    }

    private fun MainActivity.limits() =
        (supportFragmentManager.findFragmentByTag("APP_LIMITS_TAG") as AppLimitsFragment).listApps.map { "${it.label}${it.time}" }

    private fun MainActivity.setLimit(row: Int, hour: Int, minute: Int, button: Int = R.id.ok) {
        view<RecyclerView>(R.id.recyclerViewAllow).row(row).performClick()
        val dialog = latestAlert()
        dialog.findViewById<TimePicker>(R.id.timePicker).apply { this.hour = hour; this.minute = minute }
        dialog.findViewById<View>(button).performClick()
    }

    @Test
    fun limitedAppsComeFirstAndThePickerSetsALimit() {
        val activity = launch("APP_LIMITS_TAG")
        // Row 3 here is Alpha, the row setLimit picks below. The unlimited apps are listed by
        // label.
        assertEquals(listOf("0", "Chess90", "0", "Alpha0", "Beta0"), activity.limits())
        val list = activity.view<RecyclerView>(R.id.recyclerViewAllow)
        // 90 minutes shows as 01h 30m.
        assertEquals("01h 30m", list.row(1).findViewById<TextView>(R.id.time_schedule).text)

        activity.setLimit(3, 0, 45)
        assertEquals(45, Util.getInt(app, "com.al", 0))
        // Alpha's 45-minute limit moves it into the first group, and row 1 now shows its time.
        assertEquals(listOf("0", "Alpha45", "Chess90", "0", "Beta0"), activity.limits())
        assertEquals("00h 45m", list.row(1).findViewById<TextView>(R.id.time_schedule).text)
    }

    @Test
    fun zeroTimeOrDeleteClearsTheLimit() {
        Util.setInt(app, "com.al", 30)
        Util.setInt(app, "com.aET", 15)
        val activity = launch("APP_LIMITS_TAG")
        // Zero hours and zero minutes clear Chess's limit and store 0.
        activity.setLimit(2, 0, 0)
        assertEquals(0, Util.getInt(app, "com.cl", -1))
        // A cleared app goes to the end of the list, not back into label order.
        assertEquals(listOf("0", "Alpha30", "0", "Beta0", "Chess0"), activity.limits())

        // Delete clears both of Alpha's stored keys, whatever time the picker shows.
        activity.setLimit(1, 1, 0, R.id.delete)
        assertEquals(0, Util.getInt(app, "com.al", -1))
        assertEquals(0, Util.getInt(app, "com.aET", -1))
        assertEquals(listOf("0", "0", "Beta0", "Chess0", "Alpha0"), activity.limits())
    }

    @Test
    fun leavingTheScreenBeforeOrDuringItsLoad() {
        // Covers both ways of leaving, before and during the screen's load, with AppTest's shared
        // helpers.
        backBeforeTheLoad("APP_LIMITS_TAG")
        homeDuringTheLoad("APP_LIMITS_TAG")
    }
}
