/*
 * Lists how long each app was in the foreground during a selected time range, with how often it
 * was opened and its share of the listed total. getUsageData runs getApps on a new thread. getApps
 * replays UsageStatsManager events into per-package AppItems, filters and sorts them, and sets
 * totalUsageTime. The result is copied into listDetails, the same list DetailsAdapter renders. The
 * adapter reads intervalType and totalUsageTime from the fragment while binding, so both must be
 * set before notifyDataSetChanged.
 */
package com.ixledor.screentime.feature.usagedetails

import android.app.AlertDialog
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.data.AppBundle
import com.ixledor.screentime.data.AppItem
import com.ixledor.screentime.data.ClonedEvent
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.SortEnum
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.details_fragment.*

class AppUsageFragment : BaseFragment() {

    // Spinner position of the chosen duration. It stays 0 until the user picks one, and getApps
    // receives it as its offset.
    var intervalType: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.details_fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    // The spinner listener is installed before any load runs. The first load is posted 300 ms
    // later, so it runs only after the adapter is attached.
    override fun onViewCreated(view: View?) {
        initSpinner()

        sort.setOnClickListener { triggerSort() }

        recyclerView.layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            DividerItemDecoration.VERTICAL
        )

        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.details_item_divider, null))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.itemAnimator = DefaultItemAnimator()

        // The adapter holds the listDetails instance itself, so loads must refill that list in
        // place rather than replace it.
        detailsAdapter = DetailsAdapter(this, listDetails)
        recyclerView.adapter = detailsAdapter

        // Pull-to-refresh reloads with the current sort and intervalType. The spinner is hidden
        // behind the loader until showContent(true) runs.
        swipe_refresh.setOnRefreshListener { getUsageData() }

        handler.postDelayed({ getUsageData() }, 300)

    }

    // Toggles between the loading indicator and the list with its enable view. Showing the list
    // also stops the refresh spinner.
    private fun showContent(show: Boolean) {
        if (show) {
            swipe_refresh.isRefreshing = false
            loading.visibility = View.GONE
            swipe_refresh.visibility = View.VISIBLE
            enable.visibility = View.VISIBLE
        } else {
            loading.visibility = View.VISIBLE
            swipe_refresh.visibility = View.GONE
            enable.visibility = View.GONE
        }
    }

    private fun updateUI() {
        mainViewModel.showTitleEvent.value = getString(R.string.app_usage)
        mainViewModel.showBackButtonEvent.value = true
    }

    // The dialog preselects the stored sort index, which defaults to 0 (by usage time). A pick is
    // saved before getUsageData reads it, so the reload uses the new order.
    private fun triggerSort() {
        AlertDialog.Builder(context)
            .setTitle(R.string.sort)
            .setSingleChoiceItems(
                R.array.sort, Util.getInt(
                    context!!,
                    Constant.PREF_LIST_SORT_USAGE,
                    0
                )
            ) { dialog, which ->
                Util.setInt(context!!, Constant.PREF_LIST_SORT_USAGE, which)
                getUsageData()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    private fun initSpinner() {
        // The spinner fires onItemSelected once when its adapter is attached. This flag swallows
        // that first call so it does not start a second load beside the posted one.
        var isSpinnerInitial = true
        val tabTypeAdapter =
            ArrayAdapter.createFromResource(context!!, R.array.duration, android.R.layout.simple_spinner_item)
        tabTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner.adapter = tabTypeAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, l: Long) {
                if (!isSpinnerInitial) {
                    intervalType = position
                    getUsageData()
                }

                isSpinnerInitial = false
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    // Rows read intervalType and totalUsageTime from the fragment at bind time, not when the list
    // was built.
    class DetailsAdapter(
        private val fragment: AppUsageFragment,
        private val appItems: ArrayList<AppItem>
    ) : RecyclerView.Adapter<DetailsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_app_usage, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val appItem = appItems[position]

            // Opens the detail screen for this package. It passes the current intervalType and a
            // preformatted "usage - count" line through the view model event.
            holder.itemView.setOnClickListener {
                val bundle = Bundle()

                bundle.putString(Constant.PASS_FRAGMENT_PACKAGE, appItem.mPackageName)
                bundle.putInt(Constant.PASS_FRAGMENT_INTERVAL, fragment.intervalType)
                bundle.putString(
                    Constant.PASS_FRAGMENT_CONTENT,
                    AppUtil.formatMilliSeconds(appItem.mUsageTime) + " - " + appItem.mCount +
                            " " + fragment.getString(R.string.time_s)
                )

                fragment.mainViewModel.showFragmentWithBundleEvent.value =
                    AppBundle(Constant.APP_USAGE_DETAIL_TAG, bundle)
            }

            holder.mName.text = appItem.mName
            holder.mUsage.text = Util.getTimeOfDayFromTimestamp(appItem.mEventTime)
            // Chooses the plural string when the count is above 1. A count of 1 shows the
            // singular, and kept items never have a count of 0.
            holder.mTime.text = (AppUtil.formatMilliSeconds(appItem.mUsageTime) +
                    " - " + appItem.mCount +
                    " " + fragment.getString(if (appItem.mCount > 1) R.string.times else R.string.time))

            // The bar is this app's integer percentage of the listed total. For example, 30000 ms
            // of 120000 ms gives 25. The guard avoids dividing by zero when nothing was listed.
            if (fragment.totalUsageTime > 0) {
                holder.mProgress.progress = (appItem.mUsageTime * 100 / fragment.totalUsageTime).toInt()
            } else {
                holder.mProgress.progress = 0
            }

            Glide.with(fragment.context!!)
                .load(AppUtil.getPackageIcon(fragment.context, appItem.mPackageName))
                .transition(DrawableTransitionOptions().crossFade())
                .into(holder.mIcon)
        }

        override fun getItemCount(): Int {
            return appItems.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var mName: TextView
            var mUsage: TextView
            var mTime: TextView
            var mIcon: ImageView
            var mProgress: ProgressBar

            init {
                mName = view.findViewById(R.id.app_name)
                mUsage = view.findViewById(R.id.app_usage)
                mTime = view.findViewById(R.id.app_time)
                mIcon = view.findViewById(R.id.app_image)
                mProgress = view.findViewById(R.id.progressBar)
            }
        }
    }

    // totalUsageTime is written by getApps on the worker thread and read on the main thread when
    // rows bind and the total is shown.
    lateinit var detailsAdapter: DetailsAdapter
    var totalUsageTime: Long = 0
    val listDetails: ArrayList<AppItem> = ArrayList()

    // Linear scan that returns the first AppItem with this package, or null. It runs once or twice
    // per event.
    private fun containItem(items: List<AppItem>, packageName: String): AppItem? {
        var item: AppItem
        for (i in items.indices) {
            item = items[i]
            if (item.mPackageName == packageName) {
                return item
            }
        }

        return null
    }

    fun getApps(sort: Int, offset: Int): List<AppItem>? {
        // Returns null when the fragment is detached. The load then completes without a result
        // and the old list stays. The context is taken once, so a detach during the run is safe.
        val context = context ?: return null

        // The total is reset here as well as in getUsageData, because getApps adds to it as items
        // are kept.
        totalUsageTime = 0

        val usedApps: MutableList<AppItem> = ArrayList()
        val appItems: MutableList<AppItem> = ArrayList()

        // Step 1: Find all the apps in the current session
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // foregroundTimes holds the start time of each package's open session. events holds the
        // background event that closes it, and both entries are removed once the session is
        // counted.
        val foregroundTimes = HashMap<String, Long>()
        val events: MutableMap<String, ClonedEvent> = HashMap()

        val timeRange = AppUtil.getTimeRange(SortEnum.getSortEnum(offset))
        val stats = usageStatsManager.queryEvents(
            timeRange[0],
            timeRange[1]
        )
        // getNextEvent overwrites this one Event each time, so the closing event is stored as a
        // ClonedEvent copy.
        val event = UsageEvents.Event()

        while (stats.hasNextEvent()) {
            stats.getNextEvent(event)

            val eventType = event.eventType
            val eventTime = event.timeStamp
            val packageName = event.packageName

            // A package enters usedApps on its first foreground event, so it can be listed even if it
            // never closes a session; only the first foreground time is kept until a background
            // event closes the session.
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (containItem(usedApps, packageName) == null) {
                    val item = AppItem()
                    item.mPackageName = packageName
                    usedApps.add(item)
                }

                if (!foregroundTimes.containsKey(packageName)) {
                    foregroundTimes[packageName] = eventTime
                }
            }

            // A background event with no pending foreground time is ignored. Otherwise it closes
            // the session at once, since the copy was just stored under the same key.
            if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                if (foregroundTimes.size > 0 && foregroundTimes.containsKey(packageName)) {
                    events[packageName] = ClonedEvent(event)
                }

                if (foregroundTimes.containsKey(packageName) && events.containsKey(packageName)) {
                    val packageEvent = events[packageName]
                    val item = containItem(usedApps, packageName)

                    if (item != null) {
                        // The item's event time becomes the end of its latest closed session,
                        // which sort option 1 orders by.
                        item.mEventTime = packageEvent!!.timeStamp
                        val sessionTime = packageEvent.timeStamp - foregroundTimes[packageName]!!

                        // Only sessions longer than 999 ms are counted. For example, foreground at
                        // 1000 and background at 6000 adds 5000 ms and one count, while an 800 ms
                        // session adds nothing but is still cleared.
                        if (sessionTime > 999) {
                            item.mUsageTime += sessionTime
                            item.mCount++
                        }
                    }

                    foregroundTimes.remove(packageName)
                    events.remove(packageName)
                }
            }
        }

        // Step 2: Convert into AppItems
        if (usedApps.size > 0) {
            // Items are visited in the order of their first foreground event. Both hide
            // preferences default to true when unset.
            for (item in usedApps) {
                // Hide uninstall
                if ((Util.getBoolean(context, Constant.HIDE_UNINSTALL_APP, true)) &&
                    (!AppUtil.isInstalled(context.packageManager, item.mPackageName))
                ) {
                    continue
                }

                // Hide launcher
                if ((Util.getBoolean(context, Constant.IGNORE_HOME_SCREEN, true)) && (
                            Util.isHomePackage(
                                context,
                                item.mPackageName
                            ))
                ) {
                    continue
                }

                if (item.mPackageName == "android") {
                    continue
                }

                // The display name is looked up only for items that passed the filters.
                item.mName = AppUtil.parsePackageName(context.packageManager, item.mPackageName)

                // An app is kept only if its summed time is over 999 ms, and only kept apps add to
                // totalUsageTime. The list bars are therefore shares of the listed total.
                if (item.mUsageTime > 999) {
                    appItems.add(item)
                    totalUsageTime += item.mUsageTime
                }
            }

            // 0 orders by usage time, 1 by latest session end, and 2 by count, all descending. Any
            // other value keeps first-foreground order.
            if (sort == 0) {
                appItems.sortWith(Comparator { p1: AppItem, p2: AppItem ->
                    p2.mUsageTime.compareTo(p1.mUsageTime)
                })
            } else if (sort == 1) {
                appItems.sortWith(Comparator { p1: AppItem, p2: AppItem ->
                    p2.mEventTime.compareTo(p1.mEventTime)
                })
            } else if (sort == 2) {
                appItems.sortWith(Comparator { p1: AppItem, p2: AppItem -> p2.mCount - p1.mCount })
            }
        }

        // No events in range gives an empty list. That clears the list and shows a zero total.
        return appItems
    }

    // Resets the total and shows the loader before starting a new background load. Earlier loads
    // still pending are not cancelled here.
    private fun getUsageData() {
        totalUsageTime = 0
        showContent(false)

        compositeDisposable.add(Maybe.fromCallable {
            // The sort preference is read on the worker thread at run time, so a just-saved choice
            // from triggerSort is used.
            context?.let { getApps(Util.getInt(it, Constant.PREF_LIST_SORT_USAGE, 0), intervalType) }
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { list ->
                if (list != null) {
                    // The list is refilled in place because the adapter holds this same instance.
                    // Reassigning it would leave the adapter showing stale rows.
                    listDetails.clear()
                    listDetails.addAll(list)
                    detailsAdapter.notifyDataSetChanged()

                    // unlocks shows the summed time of the listed apps only, matching the base
                    // used for the bars.
                    unlocks?.text = AppUtil.formatMilliSeconds(totalUsageTime)
                }

                showContent(true)
                Util.log("getUsageData")
            }
        )
    }

    override fun onDestroyView() {
        // Disposing pending loads keeps a subscriber from touching this fragment's views after
        // they are gone.
        compositeDisposable.clear()

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The title and back button are set again on every resume, since another screen may have
        // changed them.
        updateUI()
    }
}
