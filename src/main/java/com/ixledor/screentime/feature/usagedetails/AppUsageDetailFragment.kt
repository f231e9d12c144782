/*
 * Shows one app's usage sessions for a chosen interval: a header with its icon, name, package and
 * a passed-in usage summary, and a timeline list of sessions below it. onCreate reads the package,
 * interval and summary from the arguments. onViewCreated then fills the header, hides the content
 * and, after a short delay, runs getTargetAppTimeline on a new thread. On the main thread, the
 * result replaces listDetails, the shared adapter is told to redraw and showContent reveals the
 * list area. onDestroyView clears the pending subscription, so a late result does not reach a
 * destroyed view.
 */
package com.ixledor.screentime.feature.usagedetails

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.data.AppItem
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.SortEnum
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.github.vipulasri.timelineview.TimelineView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_app_usage_details.view.*

class AppUsageDetailFragment : BaseFragment() {
    // This list is shared with detailsAdapter. It is only replaced on the main thread, once the
    // background load finishes.
    val listDetails = arrayListOf<AppItem>()
    val listChart = arrayListOf<AppUsageDetailChartModel>()
    lateinit var detailsAdapter: AppUsageAdapter

    override fun getLayoutId(): Int = R.layout.fragment_app_usage_details

    // These three values are filled from the fragment arguments in onCreate. The defaults stay
    // when no arguments or keys are set.
    var packageName: String = ""
    // Passed to SortEnum.getSortEnum to pick the time range that getTargetAppTimeline queries.
    var intervalType: Int = 0
    var usageTimeAndOpen: String = ""

    override fun onViewCreated(view: View?) {
        requireView().recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().recyclerView.setHasFixedSize(true)
        detailsAdapter = AppUsageAdapter(this@AppUsageDetailFragment, listDetails)
        requireView().recyclerView.adapter = detailsAdapter
        //load leftImage
        Glide.with(context!!)
                .load(AppUtil.getPackageIcon(context!!, packageName))
                .transition(DrawableTransitionOptions().crossFade())
                .into(requireView().iconApp)
        //title
        requireView().appName.text = AppUtil.parsePackageName(context!!.packageManager, packageName)
        //content
        requireView().packageNameText.text = packageName
        requireView().appUsage.text = usageTimeAndOpen
        //load the sessions after a short delay, off the main thread
        showContent(false)
        // Waits 300 ms before loading. The event query then runs on a new thread so it does not
        // block the main thread.
        handler.postDelayed({
            compositeDisposable.add(Observable.fromCallable { getTargetAppTimeline() }
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { list ->
                        listDetails.clear()
                        // Clearing before adding means a repeated load replaces the sessions
                        // instead of appending to them.
                        listDetails.addAll(list)
                        detailsAdapter.notifyDataSetChanged()
                        showContent(true)
                    })
        }, 300)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            packageName = it.getString(Constant.PASS_FRAGMENT_PACKAGE, "")
            intervalType = it.getInt(Constant.PASS_FRAGMENT_INTERVAL, 0)
            usageTimeAndOpen = it.getString(Constant.PASS_FRAGMENT_CONTENT, "")
        }
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.showTitleEvent.value = getString(R.string.app_usage_details)
        mainViewModel.showBackButtonEvent.value = true
    }

    /**
     * @return the target app's usage sessions in the selected interval, newest first
     */
    private fun getTargetAppTimeline(): List<AppItem> {
        val listDetailEvents = mutableListOf<AppItem>()
        // A fragment detached before the load runs gets an empty list, which nothing receives.
        val usageStatsManager = (context ?: return listDetailEvents).getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // intervalType picks the SortEnum, and AppUtil.getTimeRange gives the start and end used
        // as the query bounds.
        val sortEnum = SortEnum.getSortEnum(intervalType)
        val timeRange = AppUtil.getTimeRange(sortEnum)
        val usageEvents = usageStatsManager.queryEvents(timeRange[0], timeRange[1])
        // openedTime is 0 while no session is open. A non-zero value is the start of the session
        // held as the last list entry.
        var openedTime = 0L
        var closedTime: Long
        val usageEvent = UsageEvents.Event()
        val currentItem = AppItem()
        currentItem.mPackageName = packageName
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(usageEvent)
            val currentEvent = usageEvent.eventType
            val currentEventTimeStick = usageEvent.timeStamp
            //if not target package, move forward
            if (usageEvent.packageName != packageName) {
                continue
            }
            // A resume while a session is already open is ignored, so that session keeps its first
            // start time.
            if (currentEvent == UsageEvents.Event.ACTIVITY_RESUMED) {
                //If this is the first time, save into arrayList and wait for next event
                if (openedTime == 0L) {
                    currentItem.mEventTime = currentEventTimeStick
                    currentItem.mEventType = currentEvent
                    currentItem.mUsageTime = 0
                    openedTime = currentEventTimeStick
                    // The entry is added at open time with usage 0. If no pause follows before the
                    // events run out, it stays in the list with usage 0.
                    listDetailEvents.add(currentItem.copy())
                }
                continue
            }
            // A pause with no open session is skipped. Example: resumed at 10000 and paused at
            // 12500 gives 2500 ms, which is written to the last entry. Paused at 10800 instead
            // gives 800 ms, so the entry is dropped.
            if (currentEvent == UsageEvents.Event.ACTIVITY_PAUSED && openedTime > 0) {
                closedTime = usageEvent.timeStamp
                val sessionTime = (closedTime - openedTime)
                //size less than 1000 will ignore
                if (sessionTime > 999) {
                    //set time last item
                    (listDetailEvents.last()).mUsageTime = sessionTime
                } else {
                    //remove last item
                    listDetailEvents.removeAt(listDetailEvents.size - 1)
                }
                //wait for the next opening
                openedTime = 0L
            }
        }
        //sort reverse
        listDetailEvents.sortWith(Comparator { o1, o2 ->
            (o2.mEventTime - o1.mEventTime).toInt()
        })
        // The list comes back sorted by start time, newest first; entries starting at 1000 and
        // 2000 are returned as 2000, then 1000.
        return listDetailEvents
    }

    // Clearing disposes the load subscription, so a result that arrives after the view is gone
    // never touches listDetails or requireView.
    override fun onDestroyView() {
        //cancel pending subscriptions
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /**
     * Show loading content or chart content
     */
    private fun showContent(show: Boolean) {
        // false shows the loading view and hides the chart and header; true does the reverse.
        if (show) {
            requireView().loading.visibility = View.GONE
            requireView().mChart.visibility = View.VISIBLE
            requireView().header.visibility = View.VISIBLE
        } else {
            requireView().loading.visibility = View.VISIBLE
            requireView().mChart.visibility = View.GONE
            requireView().header.visibility = View.GONE
        }
    }

    // Binds each AppItem to one timeline row. The list passed in is the fragment's listDetails, so
    // notifyDataSetChanged after a reload redraws these rows.
    class AppUsageAdapter(private val fragment: AppUsageDetailFragment,
                          private val appItems: ArrayList<AppItem>) : RecyclerView.Adapter<AppUsageAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_usage_detail, parent, false)
            return ViewHolder(view)
        }

        /**
         * Each row shows the app icon as the timeline marker, the session's start time of day and
         * its formatted duration.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.setOnClickListener {
            }
            //load leftImage
            holder.mTimelineView.setMarker(AppUtil.getPackageIcon(fragment.context!!, appItems[position].mPackageName))
            holder.mDate.text = Util.getTimeOfDayFromTimestamp(appItems[position].mEventTime)
            holder.mUsage.text = AppUtil.formatMilliSeconds(appItems[position].mUsageTime)
        }

        override fun getItemCount(): Int {
            return appItems.size
        }

        /**
         * Looks up the three row views once per inflated view, so binding does not repeat
         * findViewById.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var mDate: TextView = view.findViewById(R.id.text_timeline_date)
            var mUsage: TextView = view.findViewById(R.id.text_timeline_title)
            val mTimelineView: TimelineView = view.findViewById(R.id.time_marker)
        }
    }
}
