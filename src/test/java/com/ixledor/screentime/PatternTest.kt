/*
 * Robolectric tests for the pattern lock in MainActivity: the security settings rows, the
 * change-pattern screen and the lock screen. A new pattern needs at least four dots and must be
 * drawn twice the same way before its sha1 digest is stored. Changing a stored pattern first asks
 * for the current one. The pattern row turns the lock on after a new pattern, or turns the lock
 * and fingerprint off after one check. The lock screen opens home on the right pattern and closes
 * after five wrong ones, counting attempts down in toasts.
 */
package com.ixledor.screentime

import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.arainyday.pubgmode.gamemode.R
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.feature.settings.pattern.PatternView
import com.ixledor.screentime.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PatternTest : AppTest() {

    private fun MainActivity.pattern(): PatternView = view(R.id.pattern)

    private fun MainActivity.status() = view<TextView>(R.id.statusDisplay).text.toString()

    private fun MainActivity.drawAndWait(vararg dots: Int) {
        // Draws the dots, then calls idle() so the status text or toast that follows the drawing
        // can be checked.
        pattern().draw(*dots)
        idle()
    }

    @Test
    fun settingsShowTheStoredStateAndOpenTheirScreens() {
        var activity = launch("SECURITY_TAG")
        // With no stored pattern, the switch is off and the change-pattern row is hidden.
        assertFalse(activity.view<SwitchButton>(R.id.patternCheck).isChecked)
        assertEquals(View.GONE, activity.view<View>(R.id.changePattern).visibility)

        Util.setPattern(app, sha1(0, 1, 2, 5))
        Util.enablePattern(app, true)
        // Launched afresh and reached through the home settings row, so the stored values are read
        // again.
        activity = launch()
        activity.view<View>(R.id.settingsContainer).performClick()
        idle()
        assertTrue(activity.view<SwitchButton>(R.id.patternCheck).isChecked)
        assertFalse(activity.view<SwitchButton>(R.id.fingerprintCheck).isChecked)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.changePattern).visibility)

        activity.view<View>(R.id.fingerprintContainer).performClick()
        // The fingerprint row opens the system security settings.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        activity.view<View>(R.id.patternContainer).performClick()
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("CHANGE_PATTERN_TAG"))
        assertEquals(app.getString(R.string.mb_label_draw_current_pattern), activity.status())
    }

    @Test
    fun newPatternMustBeDrawnTwiceWithFourDotsOrMore() {
        val activity = launch("CHANGE_PATTERN_TAG")
        assertEquals(app.getString(R.string.mb_label_draw_new_pattern), activity.status())

        // Three dots are rejected: the view turns Wrong at once, and the toast shows after idle().
        activity.pattern().draw(0, 1, 2)
        assertEquals(PatternView.DisplayMode.Wrong, activity.pattern().displayMode)
        idle()
        assertEquals(app.getString(R.string.mb_message_connect_4_dots), ShadowToast.getTextOfLatestToast())

        activity.drawAndWait(0, 1, 2, 5)
        assertEquals(app.getString(R.string.mb_label_draw_pattern_again), activity.status())
        activity.drawAndWait(0, 1, 2, 4)
        assertEquals(app.getString(R.string.mb_message_incorrect_pattern_draw), ShadowToast.getTextOfLatestToast())
        // After a mismatching second drawing, nothing is stored yet.
        assertEquals("", Util.getPattern(app))

        // One matching drawing after the mismatch is enough, so the first pattern was kept waiting
        // for confirmation. Saving it does not turn the lock on.
        activity.drawAndWait(0, 1, 2, 5)
        assertEquals(sha1(0, 1, 2, 5), Util.getPattern(app))
        assertFalse(Util.isPatternEnable(app))
    }

    @Test
    fun changingAStoredPatternChecksTheCurrentOneFirst() {
        Util.setPattern(app, sha1(0, 1, 2, 5))
        val activity = launch("CHANGE_PATTERN_TAG")
        assertEquals(app.getString(R.string.mb_label_draw_current_pattern), activity.status())

        activity.drawAndWait(6, 7, 8, 5)
        // The first wrong drawing reports 4 attempts left.
        assertEquals("Wrong pattern 4 attempts left", ShadowToast.getTextOfLatestToast())
        activity.drawAndWait(0, 1, 2, 5)
        // After the right pattern, "NUMBER_FAIL" is back at 5 and the screen asks for the new
        // pattern.
        assertEquals(5, Util.getInt(app, "NUMBER_FAIL", 0))
        assertEquals(app.getString(R.string.mb_label_draw_new_pattern), activity.status())

        activity.drawAndWait(3, 4, 5, 8)
        activity.drawAndWait(3, 4, 5, 8)
        assertEquals(sha1(3, 4, 5, 8), Util.getPattern(app))
    }

    @Test
    fun patternRowTogglesTheLock() {
        val activity = launch("SECURITY_TAG")
        activity.view<View>(R.id.patternContainer).performClick()
        idle()
        // With no stored pattern, the row asks for a new one twice, then turns the lock and its
        // switch on.
        activity.drawAndWait(0, 3, 6, 7)
        activity.drawAndWait(0, 3, 6, 7)
        assertTrue(Util.isPatternEnable(app))
        assertTrue(activity.view<SwitchButton>(R.id.patternCheck).isChecked)

        Util.enableFingerprint(app, true)
        activity.view<View>(R.id.patternContainer).performClick()
        idle()
        // With the lock on, one right drawing turns off both the pattern lock and fingerprint.
        activity.drawAndWait(0, 3, 6, 7)
        assertFalse(Util.isPatternEnable(app))
        assertFalse(Util.isFingerprintEnable(app))
    }

    @Test
    fun lockScreenOpensHomeOnTheRightPatternAndClosesAfterFiveWrongOnes() {
        Util.setPattern(app, sha1(0, 1, 2, 5))
        var activity = launch("LOCK_TAG_ROOT")
        activity.drawAndWait(0, 1, 2, 5)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("HOME_TAG_ROOT"))

        activity = launch("LOCK_TAG_ROOT")
        // Wrong drawings count down 4, 3, 2, 1 and leave the activity open.
        for (left in 4 downTo 1) {
            activity.drawAndWait(8, 7, 6, 3)
            assertEquals("Wrong pattern $left attempts left", ShadowToast.getTextOfLatestToast())
            assertFalse(activity.isFinishing)
        }
        // The fifth wrong drawing finishes the activity.
        activity.drawAndWait(8, 7, 6, 3)
        assertTrue(activity.isFinishing)
    }
}
