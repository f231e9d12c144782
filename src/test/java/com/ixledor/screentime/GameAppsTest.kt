/*
 * Robolectric tests for the downtime screen, launched through the "DOWNTIME_TAG" fragment, which
 * lists installed apps in two sections under header rows. Tapping an app moves it to the other
 * section and stores a boolean under its package name, but only once usage access is allowed.
 * Typing in the search field filters the rows by label and keeps the headers. The schedule dialog
 * edits a start time and then an end time, and saves each as minutes since midnight. The last test
 * leaves the screen before and during its load.
 */
package com.ixledor.screentime

import android.app.AppOpsManager
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.feature.extras.DowntimeFragment
import com.ixledor.screentime.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class GameAppsTest : AppTest() {

    @Before
    fun installApps() {
        installApp("com.b", "Beta")
        installApp("com.a", "Alpha")
        installApp("com.c", "Chess")
        // Chess is flagged true before launch, so it starts in the first section. Alpha and Beta,
        // installed out of label order, still appear sorted as Alpha, Beta.
        Util.setBoolean(app, "com.c", true)
    }

    /**
     * Reads the labels from the fragment's own backing list, where each section header is an entry
     * with an empty label.
     */
    private fun MainActivity.labels() =
        (supportFragmentManager.findFragmentByTag("DOWNTIME_TAG") as DowntimeFragment).listApps.map { it.label }

    @Test
    fun tapMovesAnAppToTheChosenSectionAndSavesIt() {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val activity = launch("DOWNTIME_TAG")
        assertEquals(listOf("", "Chess", "", "Alpha", "Beta"), activity.labels())
        val list = activity.view<RecyclerView>(R.id.recyclerViewAllow)
        assertEquals("Blocked Apps", list.row(0).findViewById<TextView>(R.id.header).text)

        // Row 3 is Alpha (header, Chess, header, Alpha). The tap moves it into the first section
        // ahead of Chess, in label order, and stores true under "com.a".
        list.row(3).performClick()
        assertEquals(listOf("", "Alpha", "Chess", "", "Beta"), activity.labels())
        assertTrue(Util.getBoolean(app, "com.a", false))
        assertTrue(list.row(1).findViewById<SwitchButton>(R.id.ic_indicator).isChecked)
    }

    @Test
    fun withoutUsageAccessATapOnlyAsksForIt() {
        usageAccess(AppOpsManager.MODE_DEFAULT)
        val activity = launch("DOWNTIME_TAG")
        // With MODE_DEFAULT, the tap only opens the usage-access alert. The list order and the
        // stored flag stay as they were.
        activity.view<RecyclerView>(R.id.recyclerViewAllow).row(3).performClick()
        assertEquals(app.getString(R.string.usage_data_access), latestAlert().title())
        assertEquals(listOf("", "Chess", "", "Alpha", "Beta"), activity.labels())
        assertFalse(Util.getBoolean(app, "com.a", false))
    }

    @Test
    fun searchFiltersByLabelAndKeepsTheHeaders() {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val activity = launch("DOWNTIME_TAG")
        // "AL" matches "Alpha" although the case differs, so the filter ignores case. Both headers
        // stay even though the first section is left empty.
        activity.view<EditText>(R.id.schedule_floating_search_view).setText("AL")
        assertEquals(listOf("", "", "Alpha"), activity.labels())
    }

    @Test
    fun scheduleIsEditedStartThenEndAndSavedAsMinutes() {
        val activity = launch("DOWNTIME_TAG")
        activity.view<View>(R.id.schedule_container).performClick()
        val dialog = latestAlert()
        val picker = dialog.findViewById<TimePicker>(R.id.time_picker)
        picker.hour = 10
        picker.minute = 5
        // The same picker is reused: tapping end_time switches it from editing the start time to
        // editing the end time.
        dialog.findViewById<View>(R.id.end_time).performClick()
        picker.hour = 12
        picker.minute = 30
        // Here the negative button is the one that stores both times.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()

        // Times are saved as hour * 60 + minute: 10:05 gives 605 and 12:30 gives 750.
        assertEquals(605, Util.getInt(app, "PREF_START_TIME", 0))
        assertEquals(750, Util.getInt(app, "PREF_END_TIME", 0))
        assertEquals("10:05 ~ 12:30", activity.view<TextView>(R.id.schedule_value).text.toString())
    }

    @Test
    fun leavingTheScreenBeforeOrDuringItsLoad() {
        backBeforeTheLoad("DOWNTIME_TAG")
        homeDuringTheLoad("DOWNTIME_TAG")
    }
}
