/*
 * Robolectric tests for LockActivity, started with a "from" extra that picks the prompt (1 for the
 * limit prompt, 0 for the downtime prompt) and a "pkg" extra naming "com.game". They check how
 * each choice changes that package's extra time, its "com.gamel" value and its allowed flag. They
 * also check that a stored, enabled pattern must be drawn before OK takes effect, and that cancel
 * goes to the home screen.
 */
package com.ixledor.screentime

import android.content.Intent
import android.view.View
import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.feature.settings.LockActivity
import com.ixledor.screentime.feature.settings.pattern.PatternView
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LockActivityTest : AppTest() {

    /**
     * Creates and shows a new activity each time, so repeated prompts add up through the stored
     * preferences only.
     */
    private fun prompt(from: Int): LockActivity = Robolectric.buildActivity(LockActivity::class.java,
        Intent(app, LockActivity::class.java).putExtra("from", from).putExtra("pkg", "com.game")).setup().get()

    private fun click(id: Int) = latestAlert().findViewById<View>(id).performClick()

    @Test
    fun limitPromptRemindLaterGivesFifteenMinutesMore() {
        val activity = prompt(1)
        // Each OK on the limit prompt adds 15 minutes: 15 after the first prompt, 30 after the
        // second.
        click(R.id.ok)
        assertEquals(15, Util.getExtraTime(app, "com.game"))
        assertTrue(activity.isFinishing)

        prompt(1)
        click(R.id.ok)
        assertEquals(30, Util.getExtraTime(app, "com.game"))
    }

    @Test
    fun extraTimeFromAnEarlierDayStartsOver() {
        // Marks the stored extra time as dated yesterday. The 45 minutes then read as 0, and one
        // OK gives 15 rather than 60.
        Util.setData(app, "com.gameLD", AppUtil.getYesterdayStart().toString())
        Util.setInt(app, "com.gameET", 45)
        assertEquals(0, Util.getExtraTime(app, "com.game"))
        prompt(1)
        click(R.id.ok)
        assertEquals(15, Util.getExtraTime(app, "com.game"))
    }

    @Test
    fun limitPromptIgnoreClearsTheLimit() {
        Util.setInt(app, "com.gamel", 90)
        prompt(1)
        // Checking ignoreLimit before OK sets the "com.gamel" value to 0 and adds no extra time.
        click(R.id.ignoreLimit)
        click(R.id.ok)
        assertEquals(0, Util.getInt(app, "com.gamel", -1))
        assertEquals(0, Util.getExtraTime(app, "com.game"))
    }

    @Test
    fun downtimePromptAllowsTheApp() {
        prompt(0)
        // The downtime prompt hides the limit choices, and its OK stores true under the package.
        assertEquals(View.GONE, latestAlert().findViewById<View>(R.id.limitSelectContainer).visibility)
        click(R.id.ok)
        assertTrue(Util.getBoolean(app, "com.game", false))
    }

    @Test
    fun withThePatternLockOkAsksForThePatternFirst() {
        // Stores the digest built by the sha1 helper for the same dots drawn later in this test.
        Util.setPattern(app, sha1(0, 1, 2, 5))
        Util.enablePattern(app, true)
        Util.setInt(app, "com.gamel", 90)
        val activity = prompt(1)
        click(R.id.ok)
        // OK alone grants nothing yet; it only reveals the pattern container.
        assertEquals(0, Util.getExtraTime(app, "com.game"))
        assertEquals(View.VISIBLE, latestAlert().findViewById<View>(R.id.patternContainer).visibility)

        idle()
        latestAlert().findViewById<PatternView>(R.id.patternView).draw(0, 1, 2, 5)
        // After the right pattern, the 15 minutes are added and the limit of 90 is kept.
        assertEquals(15, Util.getExtraTime(app, "com.game"))
        assertEquals(90, Util.getInt(app, "com.gamel", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelGoesHome() {
        val activity = prompt(1)
        click(R.id.cancel)
        // Cancel starts an intent with the home category and adds no time.
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(0, Util.getExtraTime(app, "com.game"))
    }
}
