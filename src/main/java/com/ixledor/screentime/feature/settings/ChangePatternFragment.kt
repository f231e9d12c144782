/*
 * Drives a pattern-lock screen as a small state machine kept in state and firstPattern. CONFIRM
 * checks a drawing against the stored SHA-1 pattern, NEW_PATTERN takes a first drawing, and
 * NEW_PATTERN_AGAIN requires the same drawing again before it is saved through Util. onResume
 * picks the starting state, and each finished drawing arrives through onPatternDetected, which
 * advances the state. Arguments read in onCreate decide whether success toggles the pattern and
 * fingerprint flags and navigates back. Rejected or accepted drawings are wiped 150 ms later by
 * the shared clearPatternRunnable, whose pending posts onStop removes.
 */
package com.ixledor.screentime.feature.settings

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.feature.settings.pattern.PatternUtils
import com.ixledor.screentime.feature.settings.pattern.PatternView
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R
import kotlinx.android.synthetic.main.fragment_change_pattern.*

class ChangePatternFragment : BaseFragment(), PatternView.OnPatternListener {
    // A value of 2 makes a verified pattern toggle the pattern flag, and any other value toggles
    // the fingerprint flag.
    private var requestFrom = 0
    // Holds one of CONFIRM, NEW_PATTERN or NEW_PATTERN_AGAIN, and selects both the status label
    // and the branch taken in onPatternDetected.
    private var state = Constant.NEW_PATTERN

    // When true, a successful check or save toggles flags and leaves the screen. When false, a
    // correct CONFIRM only moves on to drawing a new pattern.
    protected var isEnablePattern = false
    // The SHA-1 string of the first new drawing, compared against the second one.
    var firstPattern = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, the defaults false and 0 stay in place.
        if (arguments != null) {
            isEnablePattern = requireArguments().getBoolean(Constant.PASS_FRAGMENT_PATTERN_ENABLE)
            requestFrom =
                requireArguments().getInt(Constant.PASS_FRAGMENT_PATTERN_FROM, 0)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_change_pattern

    override fun onResume() {
        super.onResume()
        // Chosen fresh on every resume: no stored pattern starts at drawing a new one
        // (NEW_PATTERN), otherwise the current one must be verified (CONFIRM). A half-finished
        // confirm step and firstPattern are discarded.
        state = if (TextUtils.isEmpty(Util.getPattern(requireContext()))) Constant.NEW_PATTERN else Constant.CONFIRM
        statusDisplay.text = getStatusLabel(state)
        if (isEnablePattern) {
            mainViewModel.showTitleEvent.value =
                getString(R.string.mb_message_confirm_pattern)
        } else {
            mainViewModel.showTitleEvent.value =
                getString(R.string.mb_label_change_pattern)
        }
    }

    // A null or empty hash is rejected before it is compared with the stored string.
    private fun isCorrect(pa: String?): Boolean {
        if (TextUtils.isEmpty(pa))
            return false
        return pa == Util.getPattern(requireContext())
    }

    // Registers this fragment for PatternView callbacks, so onPatternDetected receives finished
    // drawings.
    override fun onViewCreated(view: View?) {
        pattern.setOnPatternListener(this)
    }

    // Resets the Wrong display left by an earlier rejection as soon as a new drawing begins.
    override fun onPatternStart() {
        pattern.setDisplayMode(PatternView.DisplayMode.Correct)
    }


    // Number of remaining attempts, stored under NUMBER_FAIL, and 5 when nothing is stored yet.
    private fun getNumberFail(): Int {
        return Util.getInt(requireContext(), Constant.NUMBER_FAIL, 5)
    }

    private fun setNumberFail(number: Int) {
        Util.setInt(requireContext(), Constant.NUMBER_FAIL, number)
    }

    // A drawing of fewer than 4 cells is rejected in every state, and the state does not change.
    override fun onPatternDetected(patterns: MutableList<PatternView.Cell>?) {
        if (patterns!!.size < 4) {
            mainViewModel.showToastEvent.value =
                getString(R.string.mb_message_connect_4_dots)
            Util.vibrate(requireContext())
            pattern.setDisplayMode(PatternView.DisplayMode.Wrong)
            pattern.postDelayed(clearPatternRunnable, 150L)
        } else {
            // Only the SHA-1 string is compared and stored, so the saved pattern and firstPattern
            // are both in this form.
            val patternHash = PatternUtils.patternToSha1String(patterns)
            if (state == Constant.CONFIRM) {
                if (isCorrect(patternHash)) {
                    pattern.postDelayed(clearPatternRunnable, 150L)
                    // With isEnablePattern false, verifying moves to NEW_PATTERN, so the next drawing
                    // starts a new pattern.
                    state = Constant.NEW_PATTERN
                    statusDisplay.text = getStatusLabel(state)
                    // A correct drawing restores the full count of 5 attempts.
                    setNumberFail(5)
                    if (isEnablePattern) {
                        // Example: with requestFrom 2 and the pattern enabled, the pattern is
                        // turned off and the fingerprint is turned off with it. With the pattern
                        // disabled, only the pattern is turned on.
                        if (requestFrom == 2) {
                            val patternEnable: Boolean =
                                Util.isPatternEnable(requireContext())
                            Util.enablePattern(requireContext(), !patternEnable)
                            if (patternEnable) {
                                Util.enableFingerprint(requireContext(), false)
                            }
                        } else {
                            // This branch flips the fingerprint flag. Turning the fingerprint on
                            // also forces the pattern on, while turning it off leaves the pattern
                            // flag as it was.
                            Util.log("enablePattern 1= " + Util.isPatternEnable(requireContext()))
                            val fingerprintEnable: Boolean =
                                Util.isFingerprintEnable(requireContext())
                            Util.enableFingerprint(requireContext(), !fingerprintEnable)
                            if (!fingerprintEnable) {
                                Util.enablePattern(requireContext(), true)
                            }
                            Util.log("enablePattern = " + Util.isPatternEnable(requireContext()))
                        }
                        mainViewModel.backEvent.call()
                    }
                } else {
                    Util.vibrate(requireContext())
                    // Worked example: a read of 3 stores 2 and shows "... 2 ..."; a read of 2
                    // stores 1 and shows the literal "1".
                    val number: Int = getNumberFail()
                    // At 1, only the toast is shown. The counter is not lowered and the drawing is
                    // neither marked Wrong nor cleared.
                    if (number == 1) {
                        mainViewModel.showToastEvent.value =
                            getString(R.string.mb_message_incorrect_pattern_draw)
                    } else {
                        setNumberFail(number - 1)
                        if (number == 2) {
                            mainViewModel.showToastEvent.value =
                                getString(R.string.mb_message_incorrect_pattern_draw) + " " + "1" + " " + getString(
                                    R.string.mb_message_attempt_left
                                )
                        } else {
                            mainViewModel.showToastEvent.value = getString(
                                R.string.mb_message_incorrect_pattern_draw
                            ) + " " + (number - 1) + " " + getString(R.string.mb_message_attempt_left)
                        }
                        statusDisplay.text = getStatusLabel(state)
                        pattern.setDisplayMode(PatternView.DisplayMode.Wrong)
                        pattern.postDelayed(clearPatternRunnable, 150L)
                    }
                }
                // Stops a CONFIRM drawing from also falling into the new-pattern branches below.
                return
            }
            if (state == Constant.NEW_PATTERN) {
                pattern.postDelayed(clearPatternRunnable, 150L)
                // Holds the first drawing until it is confirmed in NEW_PATTERN_AGAIN.
                firstPattern = patternHash
                state = Constant.NEW_PATTERN_AGAIN
                statusDisplay.text = getStatusLabel(state)
            } else {
                // On a mismatch the state stays at NEW_PATTERN_AGAIN and firstPattern is kept, so
                // the next drawing is checked against the same first drawing.
                if (patternHash == firstPattern) {
                    // The pattern is saved only when both drawings produce the same hash.
                    Util.setPattern(requireContext(), patternHash)
                    // When isEnablePattern is true, saving also flips the pattern enable flag.
                    if (isEnablePattern) {
                        val patternEnable: Boolean =
                            Util.isPatternEnable(requireContext())
                        Util.enablePattern(requireContext(), !patternEnable)
                    }
                    mainViewModel.backEvent.call()
                } else {
                    mainViewModel.showToastEvent.value =
                        getString(R.string.mb_message_incorrect_pattern_draw)
                    Util.vibrate(requireContext())
                    pattern.setDisplayMode(PatternView.DisplayMode.Wrong)
                    pattern.postDelayed(clearPatternRunnable, 150L)
                }
            }
        }
    }

    override fun onPatternCleared() {}
    override fun onPatternCellAdded(pattern: MutableList<PatternView.Cell>?) {}

    // A single shared instance, so that removeCallbacks in onStop can cancel every pending clear
    // posted above.
    private val clearPatternRunnable: Runnable = object : Runnable {
        override fun run() {
            pattern.clearPattern()
        }
    }

    // Cancels delayed clears so none of them runs on the pattern view after the fragment stops.
    override fun onStop() {
        pattern.removeCallbacks(clearPatternRunnable)
        super.onStop()
    }

    // Any state other than CONFIRM or NEW_PATTERN maps to the "draw again" label.
    private fun getStatusLabel(state: Int): String {
        return if (state == Constant.CONFIRM) {
            getString(R.string.mb_label_draw_current_pattern)
        } else if (state == Constant.NEW_PATTERN) {
            getString(R.string.mb_label_draw_new_pattern)
        } else {
            getString(R.string.mb_label_draw_pattern_again)
        }
    }
}
