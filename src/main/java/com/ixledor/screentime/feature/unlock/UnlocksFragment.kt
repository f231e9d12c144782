package com.ixledor.screentime.feature.unlock

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.util.SparseIntArray
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.SortEnum
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable

/**
 * Shows how often the phone was unlocked in the interval chosen in the spinner, counted in twelve
 * two-hour buckets.
 */
class UnlocksFragment : BaseFragment() {

    // Position selected in the duration spinner
    private var intervalType = 0

    // Unlock counts per two-hour bucket of the day
    val listDetails = ArrayList<Int>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_unlocks
    }

    override fun onViewCreated(view: View?) {
        initSpinner()

        // Load the data after a short delay
        handler.postDelayed(object : Runnable {
            override fun run() {
                callGetUnlockPhone()
            }
        }, 300)
    }

    /**
     * Returns interval type
     *
     * @return interval type
     */
    fun getIntervalType(): Int {
        return intervalType
    }

    /**
     * Sets interval type
     *
     * @param intervalType interval type
     */
    fun setIntervalType(intervalType: Int) {
        this.intervalType = intervalType
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the title and back button are restored when returning to this
        // screen.
        mainViewModel.showTitleEvent.value = getString(R.string.unlock_title)
        mainViewModel.showBackButtonEvent.value = true
    }

    /**
     * Initializes the spinner with corresponding content
     */
    private fun initSpinner() {
        // This flag is used to distinguish between the spinner's initial selection vs user's
        // selection. We only want to reload the data when the user changes the spinner's selection.
        var isSpinnerInitial = true

        // Create an ArrayAdapter initializing with the string array and a default spinner layout
        val adapter = ArrayAdapter.createFromResource(context!!, R.array.duration, android.R.layout.simple_spinner_item)

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Apply the adapter to the spinner
        requireView().findViewById<Spinner>(R.id.spinner).adapter = adapter

        // Listen for the selection of an item
        requireView().findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(adapterView: AdapterView<*>) {
                // Do nothing
            }

            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                if (!isSpinnerInitial) {
                    // Set the interval type
                    setIntervalType(position)

                    // Reload the data
                    callGetUnlockPhone()
                }

                // The flag is cleared after the first callback, so every later selection reloads
                // the data.
                isSpinnerInitial = false
            }
        }
    }

    /**
     * Retrieves the times the phone was unlocked in the selected interval, newest first
     */
    private fun getUnlockPhone(): List<UnlockModel>? {
        // Returns null when the fragment has no context at the moment the background load runs;
        // the Maybe then completes without a result.
        val context = context ?: return null

        var lastScreenOn = 0L
        var isOn = false

        val listUnlock = ArrayList<UnlockModel>()

        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // The interval comes from the spinner position; ranges[0] and ranges[1] are the begin and
        // end times passed to queryEvents.
        val ranges = AppUtil.getTimeRange(SortEnum.getSortEnum(intervalType))
        val usageEvents = usageStatsManager.queryEvents(ranges[0], ranges[1])

        // One Event instance is reused, and getNextEvent overwrites its fields on each call, so
        // only the timestamp is kept, never the event itself.
        val event = UsageEvents.Event()
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)

            // A move to the foreground more than 1 second after the last move to the
            // background counts as an unlock
            when (event.eventType) {
                UsageEvents.Event.MOVE_TO_BACKGROUND -> {
                    lastScreenOn = event.timeStamp
                    isOn = true
                }
                UsageEvents.Event.MOVE_TO_FOREGROUND -> {
                    // Only the first foreground event after a background event can count.
                    // Foreground events with no pending background event are ignored, and so are
                    // repeats.
                    if (isOn) {
                        isOn = false
                        // The gap must be strictly over 1000 ms. With a background event at 10000,
                        // a foreground at 10800 (gap 800) is dropped, and one at 12500 is counted.
                        if (event.timeStamp - lastScreenOn > 1 * 1000) {
                            listUnlock.add(UnlockModel(event.timeStamp))
                        }
                    }
                }
            }
        }

        // Sort the list based on the timestamp
        listUnlock.sortWith(Comparator { o1, o2 -> o2.time.compareTo(o1.time) })

        return listUnlock
    }

    /**
     * Perform two tasks:
     * 1. Call Unlock function to get list
     * 2. Group each item in the list into a corresponding unlock times and time interval (bucket)
     */
    private fun callGetUnlockPhone() {
        // Show progress bar
        showContent(false)

        // getUnlockPhone runs on the io scheduler set by subscribeOn. accept runs on the main
        // thread because the last observeOn decides where results are delivered.
        compositeDisposable.add(Maybe.fromCallable(object : Callable<List<UnlockModel>?> {
            // Load the list of unlocks
            override fun call(): List<UnlockModel>? {
                // This function will run on the io scheduler and the result will pass to
                // Consumer's accept function.
                return getUnlockPhone()
            }
        })// Run on a background thread
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.io())
                // Be notified on the main thread
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<List<UnlockModel>?> {
                    // Runs on the main thread, so views can be touched here.
                    override fun accept(result: List<UnlockModel>?) {
                        result?.let {
                            // A sparse int array that is used to store the number of times
                            // phone is unlocked per time interval (bucket).
                            val unlock = SparseIntArray()

                            // Initialize unlock to 0 for each item in 0..22
                            for (i in 0..22) {
                                // Keys 0 to 22 are created, 23 in all, but only the even keys are
                                // ever incremented.
                                unlock.append(i, 0)
                            }

                            // Clear the list details
                            listDetails.clear()

                            // Group each item in the list into a corresponding unlock times and time interval (bucket)
                            for (j in result.indices) {
                                val timeOfDay = Util.getTimeOfDayFromTimestamp(result[j].time)
                                // The first two characters are parsed as the hour of day. An hour
                                // outside 0 to 23 matches no branch and is not counted.
                                val substring = timeOfDay.substring(0, 2)
                                when (Integer.parseInt(substring)) {
                                    in 0..1 -> {
                                        // Each hour goes to the even key at or below it, so hour
                                        // 13 is added to key 12.
                                        unlock.put(0, unlock.get(0) + 1)
                                    }
                                    in 2..3 -> {
                                        unlock.put(2, unlock.get(2) + 1)
                                    }
                                    in 4..5 -> {
                                        unlock.put(4, unlock.get(4) + 1)
                                    }
                                    in 6..7 -> {
                                        unlock.put(6, unlock.get(6) + 1)
                                    }
                                    in 8..9 -> {
                                        unlock.put(8, unlock.get(8) + 1)
                                    }
                                    in 10..11 -> {
                                        unlock.put(10, unlock.get(10) + 1)
                                    }
                                    in 12..13 -> {
                                        unlock.put(12, unlock.get(12) + 1)
                                    }
                                    in 14..15 -> {
                                        unlock.put(14, unlock.get(14) + 1)
                                    }
                                    in 16..17 -> {
                                        unlock.put(16, unlock.get(16) + 1)
                                    }
                                    in 18..19 -> {
                                        unlock.put(18, unlock.get(18) + 1)
                                    }
                                    in 20..21 -> {
                                        unlock.put(20, unlock.get(20) + 1)
                                    }
                                    in 22..23 -> {
                                        unlock.put(22, unlock.get(22) + 1)
                                    }
                                }
                            }

                            // Collect the count of every two-hour bucket into listDetails
                            for (k in 0..unlock.size()) {
                                // The key runs from 0 to unlock.size() inclusive, which is 0 to
                                // 23. The even keys 0 to 22 add 12 counts in order, so
                                // listDetails[6] holds the unlocks for hours 12 and 13.
                                if (k % 2 == 0) {
                                    listDetails.add(unlock.get(k))
                                }
                            }

                            // Set total number of unlocks
                            requireView().findViewById<TextView>(R.id.unlocks).text = "${result.size} ${resources.getString(R.string.time_s)}"
                            showContent(true)
                        }
                    }
                }))
    }

    override fun onDestroyView() {
        // Pending loads are cleared when the view goes, so a late result does not reach accept.
        // Each load after that adds its subscription again.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /**
     * Switches between the loading indicator and the content
     *
     * @param show boolean indicating whether content should be displayed.
     */
    private fun showContent(show: Boolean) {
        if (show) {
            // Hide the progress bar and show the content
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.enable).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.mChart).visibility = View.VISIBLE
        } else {
            // Show the progress bar and hide the content
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.enable).visibility = View.GONE
            requireView().findViewById<View>(R.id.mChart).visibility = View.GONE
        }
    }

}
