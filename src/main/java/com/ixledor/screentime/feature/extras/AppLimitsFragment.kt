/*
 * Lists every launchable app in two sections and lets the user set or clear a time limit for each
 * one through a time picker dialog. Shortly after the view is created, the list is built on a
 * background thread into the shared listApps. The nested adapter renders that list, and the
 * content is revealed on the main thread. Rows with an empty package name act as section headers,
 * so the order is header, limited apps, header, other apps. Confirming the dialog stores the limit
 * in minutes under the package name plus Constant.LIMIT_EXTRAS_PACKAGE and moves the row between
 * sections in place.
 */
package com.ixledor.screentime.feature.extras

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.DecimalFormat

class AppLimitsFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.app_limits_fragment
    }

    /**
     * The same list instance is handed to the adapter, so changes made here show up once the
     * adapter is notified. Index 0 and the index after the last limited app hold header
     * placeholders.
     */
    val listApps = ArrayList<AppLimitModel>()

    lateinit var allowAdapter: AppLimitsAdapter

    override fun onViewCreated(view: View?) {

        getView()!!.findViewById<RecyclerView>(R.id.recyclerViewAllow).layoutManager = LinearLayoutManager(context)
        getView()!!.findViewById<RecyclerView>(R.id.recyclerViewAllow).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        getView()!!.findViewById<RecyclerView>(R.id.recyclerViewAllow).setHasFixedSize(true)
        // Must be assigned before callGetApp runs, because the load's completion and handleClick
        // both call allowAdapter.
        allowAdapter = AppLimitsAdapter(this, listApps)

        getView()!!.findViewById<RecyclerView>(R.id.recyclerViewAllow).adapter = allowAdapter

        // Defers the load by 300 ms after view creation rather than starting it here.
        handler.postDelayed({ callGetApp() }, 300)
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.showTitleEvent.value = getString(R.string.app_limits)
        mainViewModel.showBackButtonEvent.value = true
    }

    /**
     * With show true, the progress bar ends up hidden and the list and sum label become visible;
     * false gives the reverse.
     */
    private fun showContent(show: Boolean){
        if(show){
            view!!.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            view!!.findViewById<RecyclerView>(R.id.recyclerViewAllow).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.appLimitSum).visibility = View.VISIBLE
        }else{
            view!!.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            view!!.findViewById<RecyclerView>(R.id.recyclerViewAllow).visibility = View.GONE
            view!!.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.appLimitSum).visibility = View.GONE
        }
    }

    /**
     * Runs off the main thread from callGetApp. It queries launcher activities, skips this app
     * itself and keeps one row per package. If anything throws before the final adds, listApps
     * stays empty.
     */
    private fun getListApp(){
        listApps.clear()

        try {
            val packageManager = context!!.packageManager
            val i = Intent(Intent.ACTION_MAIN)
            i.addCategory(Intent.CATEGORY_LAUNCHER)
            val availableActivities = packageManager.queryIntentActivities(i, PackageManager.GET_META_DATA)
            val map = HashMap<String, Boolean>()
            val appTimeLimited: ArrayList<AppLimitModel> = ArrayList()
            val apps = ArrayList<AppLimitModel>()
            for (ri in availableActivities) {
                val packageName = ri.activityInfo.packageName
                if (packageName == context!!.packageName) continue
                // A package with several launcher activities would otherwise appear more than
                // once; only its first activity is kept.
                if (map[packageName] != null) continue
                map[packageName] = true
                // A stored value above 0 is the limit in minutes; a missing key reads as 0,
                // meaning no limit.
                val time = Util.getInt(context!!, packageName+Constant.LIMIT_EXTRAS_PACKAGE, 0)
                if (time > 0) {
                    val label = AppUtil.parsePackageName(packageManager, packageName)
                    appTimeLimited.add(AppLimitModel(packageName, label, time))
                }else{
                    val label = AppUtil.parsePackageName(packageManager, packageName)
                    apps.add(AppLimitModel(packageName, label, 0))
                }
            }
            // Both sorts compare the destructured second component, the label, with case-sensitive
            // String.compareTo, so "Zoom" sorts before "camera".
            appTimeLimited.sortWith { (_, label), (_, label2) ->
                label.compareTo(label2)
            }
            apps.sortWith { (_, label), (_, label2) ->
                label.compareTo(label2)
            }
            // The empty package name is what getItemViewType uses to mark this row as a header.
            listApps.add(AppLimitModel("","",0))
            listApps.addAll(appTimeLimited)
            listApps.add(AppLimitModel("","",0))
            listApps.addAll(apps)
        }catch (e: Exception){
            Util.log("getListApp Exception $e")
        }
    }


    class AppLimitsAdapter(
        private val fragment: AppLimitsFragment,
        private val appItems: ArrayList<AppLimitModel>
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            /**
             * View type codes for the two row kinds; the choice between them comes only from the
             * item's package name.
             */
            private var USER_TYPE:Int = 1
            private var HEADER_TYPE:Int = 2
        }


        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {

            return if (viewType == USER_TYPE) {
                val itemLayoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_app_limits, parent, false)
                ViewHolder(itemLayoutView)
            } else {
                val itemLayoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_app_header, parent, false)
                SectionHeaderViewHolder(itemLayoutView)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Header rows are also AppLimitModel items, so every position indexes appItems
            // directly.
            val item = appItems[position]

            val viewType = getItemViewType(position)
            if (viewType == USER_TYPE) {
                // The view type guarantees this holder came from the USER_TYPE branch of
                // onCreateViewHolder, so the cast holds.
                holder as ViewHolder
                holder.itemView.setOnClickListener {
                    // adapterPosition is read at click time, so it follows rows moved by
                    // notifyItemMoved after this bind.
                    fragment.handleClick(holder.adapterPosition, holder.time_schedule)
                }
                holder.app_name.text = item.label
                val time = item.time
                val f = DecimalFormat("00")
                if (time > 0) {
                    // Minutes are split for display: 135 gives 2 and 15, shown as "02h 15m".
                    val hour: Int = item.time / 60
                    val min: Int = item.time % 60
                    holder.time_schedule.text =
                        f.format(hour) + "h " + f.format(min) + "m"
                } else {
                    // Recycled holders may still show a previous app's limit
                    holder.time_schedule.text = ""
                }
                // Loads the package icon through Glide with a cross-fade into the recycled
                // ImageView.
                Glide.with(fragment.context!!)
                    .load(AppUtil.getPackageIcon(fragment.context!!, item.packageName))
                    .transition(DrawableTransitionOptions().crossFade())
                    .into(holder.ic_app)

            } else {
                holder as SectionHeaderViewHolder
                val sectionHeader = holder.header
                // Only the first header sits at index 0; any other header row gets the second
                // title.
                sectionHeader.text =
                    if (position == 0) fragment.getString(R.string.limited_apps) else fragment.getString(
                        R.string.choose_apps
                    )
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (appItems[position].packageName.isEmpty()) {
                HEADER_TYPE
            } else {
                USER_TYPE
            }
        }

        override fun getItemCount(): Int {
            return appItems.size
        }

        class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var header: TextView = itemView.findViewById(R.id.header)
        }

        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var ic_app: ImageView = itemView.findViewById(R.id.ic_app)
            var app_name: TextView = itemView.findViewById(R.id.app_name)
            var time_schedule: TextView = itemView.findViewById(R.id.time_schedule)

        }
    }


    /**
     * The stored value, not item.time, seeds the picker, so 90 stored minutes open it at 01:30.
     * The position must point at an app row in listApps.
     */
    fun handleClick(position:Int, timeSchedule:TextView){
        val item = listApps[position]
        val time = Util.getInt(context!!,item.packageName + Constant.LIMIT_EXTRAS_PACKAGE,0)
        val selectedHour: Int = time / 60
        val selectedMinute: Int = time % 60
        var newHour = selectedHour
        var newMin = selectedMinute

        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_time_limit, null)
        val tp = dialogView.findViewById<TimePicker>(R.id.timePicker)

        tp.apply {
            // TimePicker.hour and minute exist from API 23; older devices use currentHour and
            // currentMinute instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tp.hour = selectedHour
                tp.minute = selectedMinute
            } else {
                currentHour = selectedHour
                currentMinute = selectedMinute
            }

            setIs24HourView(true)
        }

        // Tracks the latest picker value. The OK handler compares it with the starting time to
        // decide whether anything changed.
        tp.setOnTimeChangedListener { _, hour, minute ->
           newHour = hour
           newMin = minute
        }

       val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.time_limit))
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // create() has produced the dialog, so its window is available for the animation style.
        alertDialog.window!!.attributes.windowAnimations = R.style.DialogTheme

        alertDialog.show()

        dialogView.findViewById<TextView>(R.id.ok).setOnClickListener {
            // An unchanged time stores nothing and leaves the list as it is; the dialog just
            // closes.
            if(newHour == selectedHour && newMin == selectedMinute){
            }else{
                // Choosing 00:00 clears the limit. The row is appended at the end, after the
                // alphabetically sorted unlimited apps rather than in order.
                if(newHour == 0 && newMin == 0){
                    Util.setInt(context!!,item.packageName+Constant.LIMIT_EXTRAS_PACKAGE,0)
                   listApps.removeAt(position)
                   listApps.add(AppLimitModel(item.packageName,item.label,0))
                    allowAdapter.notifyItemMoved(position, listApps.size - 1)
                    timeSchedule.text = ""
                }else{
                    listApps.removeAt(position)
                    // Index 1 is the first slot after the top header, so a newly limited app moves
                    // to the top of the limited section.
                    listApps.add(1,AppLimitModel(item.packageName,item.label, (newHour*60) + newMin))
                    allowAdapter.notifyItemMoved(position, 1)
                    val f = DecimalFormat("00")
                    // Updates the clicked row's text directly, because notifyItemMoved does not
                    // rebind the moved holder.
                    timeSchedule.text = "" + f.format(newHour) + "h " + f.format(newMin) + "m"
                    Util.setInt(context!!, item.packageName + Constant.LIMIT_EXTRAS_PACKAGE, newHour * 60 + newMin)
                }
            }
            alertDialog.cancel()
        }

        dialogView.findViewById<TextView>(R.id.delete).setOnClickListener {
            // Delete always targets zero, so it only acts when a limit was stored. Unlike OK, it
            // also resets the value under Constant.LIMIT_EXTRAS_TIME.
            newHour = 0
            newMin = 0
            if(newHour == selectedHour && newMin == selectedMinute){
            }else{
                Util.setInt(context!!, item.packageName + Constant.LIMIT_EXTRAS_PACKAGE, 0)
                Util.setInt(context!!, item.packageName + Constant.LIMIT_EXTRAS_TIME, 0)
                listApps.removeAt(position)
                listApps.add(AppLimitModel(item.packageName, item.label, 0))
                allowAdapter.notifyItemMoved(position, listApps.size - 1)
                timeSchedule.text = ""
            }
            alertDialog.cancel()

        }
    }

    /**
     * Hides the content while loading. Because getListApp catches its own exceptions, the
     * subscriber still runs after a failed load and reveals whatever listApps holds.
     */
    private fun callGetApp(){
        showContent(false)
        // The disposable is tracked so onDestroyView can cancel a pending result before it reaches
        // the destroyed views.
        compositeDisposable.add(Observable.fromCallable { getListApp() }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                showContent(true)

                allowAdapter.notifyDataSetChanged()
            })
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the subscriptions stops a pending load from touching the views once they are
        // gone. A load running while the app is only stopped still finishes.
        compositeDisposable.clear()
    }
}
