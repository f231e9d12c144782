/*
 * Lists the launcher apps in two sections, lets the user flip a stored true/false flag for each
 * app's package, and edits a daily time window saved as minutes since midnight. onViewCreated sets
 * up the RecyclerView, the schedule row and the search bar, then posts callGetApp, which builds
 * the list on a background thread with RxJava and swaps the spinner for the list. listApps is
 * shared by reference with DowntimeAdapter and is what is shown, while allListApps keeps the full
 * list that search filters from. Toggling needs usage stats access: onResume and handleClick both
 * check it, save the result under DATA_ACCESS and offer to open the system settings.
 */
package com.ixledor.screentime.feature.extras

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixledor.screentime.MainActivity
import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.cusview.SwitchButton
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R
import com.arlib.floatingsearchview.FloatingSearchView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import es.dmoral.toasty.Toasty

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.DecimalFormat

class DowntimeFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.downtime_fragment

    /**
     * Created in onViewCreated with listApps itself, so changes to listApps and calls to setdata
     * act on the same list.
     */
    lateinit var allowAdapter: DowntimeAdapter
    /**
     * Rows currently on screen: a header model, the sorted flagged apps, a second header model,
     * then the sorted unflagged apps. After a search it holds only the matching rows.
     */
    val listApps = ArrayList<AppDowntimeModel>()
    /**
     * Full list that the search filters from. It is kept in step with listApps by handleClick so a
     * later search still finds moved rows.
     */
    val allListApps = ArrayList<AppDowntimeModel>()


    private lateinit var callGetAppDisposable: Disposable


    override fun onViewCreated(view: View?) {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow).setHasFixedSize(true)

        allowAdapter = DowntimeAdapter(this, listApps)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow).adapter =
            allowAdapter


        requireView().findViewById<RelativeLayout>(R.id.schedule_container)
            .setOnClickListener { showScheduleDialog() }
        updateScheduleValue()

        // callGetApp() runs 250 ms later, so the disposable may still be unset when onDestroyView()
        // runs.
        handler.postDelayed({
            callGetApp()
        }, 250L)

        setupSearchBar()
    }

    /**
     * Switches between the loading state (spinner shown) and the content state (list and summary
     * shown). enable_container is hidden in both branches.
     */
    private fun showContent(show: Boolean) {
        if (show) {
            requireView().findViewById<LinearLayout>(R.id.enable_container)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow)?.visibility =
                View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE


            requireView().findViewById<TextView>(R.id.downTimeSum)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.enable_container)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewAllow)?.visibility =
                View.GONE
            requireView().findViewById<ProgressBar>(R.id.loading)?.visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.downTimeSum)?.visibility =
                View.GONE
        }
    }

    /**
     * Builds a dialog whose single TimePicker edits either the start or the end time, depending on
     * which label was tapped last.
     */
    private fun showScheduleDialog() {
        // Captured by the click and time-change lambdas, so the picker writes to whichever key was
        // selected most recently.
        var type = 0  // 0 : start , 1 : end
        val v = LayoutInflater.from(activity).inflate(R.layout.schedule_dialog, null)
        val start_time = v.findViewById<TextView>(R.id.start_time)
        val end_time = v.findViewById<TextView>(R.id.end_time)
        val picker = v.findViewById<TimePicker>(R.id.time_picker)

        start_time.setOnClickListener {
            // type is set before setTimePicker, so any change event raised while the picker loads
            // a value is stored under the key being loaded.
            type = 0
            setTimePicker(picker, type)
            updatePickerButton(start_time, end_time, type)
        }

        end_time.setOnClickListener {
            type = 1
            setTimePicker(picker, type)
            updatePickerButton(start_time, end_time, type)
        }

        picker.setIs24HourView(true)

        setTimePicker(picker, type)
        updatePickerButton(start_time, end_time, type)

        // Saves on every change as minutes since midnight, for example 22:30 gives 22 * 60 + 30 =
        // 1350. The OK button only closes the dialog.
        picker.setOnTimeChangedListener { timePicker, hour, minute ->
            Util.setInt(
                context!!,
                if (type == 0) Constant.PREF_START_TIME else Constant.PREF_END_TIME,
                hour * 60 + minute
            )
        }

        val builder = AlertDialog.Builder(context)
        builder.setView(v)
        // This is the only button, and the dialog can't be cancelled, so this handler is the one
        // path that refreshes the schedule label.
        builder.setNegativeButton(
            getString(R.string.ok)
        ) { d, _ ->
            d.cancel()
            updateScheduleValue()

        }
        builder.setCancelable(false)
        val alertDialog = builder.create()
        alertDialog.window!!.attributes.windowAnimations = R.style.DialogTheme

        alertDialog.show()
    }

    /**
     * Shows the stored window as HH:MM ~ HH:MM. DecimalFormat("00") pads to two digits, so the
     * defaults 600 and 660 show as 10:00 ~ 11:00, and 545 shows as 09:05.
     */
    private fun updateScheduleValue() {
        val fm = DecimalFormat("00")
        val start = Util.getInt(context!!, Constant.PREF_START_TIME, 10 * 60)
        val end = Util.getInt(context!!, Constant.PREF_END_TIME, 11 * 60)
        val schedule_value = requireView().findViewById<TextView>(R.id.schedule_value)
        schedule_value.text =
            fm.format(start / 60) + ":" + fm.format(start % 60) + " ~ " + fm.format(end / 60) + ":" + fm.format(
                end % 60
            )
    }


    /**
     * Marks the label being edited as bold in the primary dark colour and greys the other one.
     * Null labels are skipped.
     */
    fun updatePickerButton(start_time: TextView?, end_time: TextView?, type: Int) {
        if (type == 0) {
            start_time?.setTextColor(resources.getColor(R.color.colorPrimaryDark, null))
            start_time?.setTypeface(Typeface.DEFAULT_BOLD)
            end_time?.setTextColor(resources.getColor(R.color.gray, null))
            end_time?.setTypeface(Typeface.DEFAULT)
        } else {
            end_time?.setTextColor(resources.getColor(R.color.colorPrimaryDark, null))
            end_time?.setTypeface(Typeface.DEFAULT_BOLD)
            start_time?.setTextColor(resources.getColor(R.color.gray, null))
            start_time?.setTypeface(Typeface.DEFAULT)
        }
    }

    /**
     * Loads the stored start (type 0) or end (any other type) time into the picker. It uses the
     * same defaults as updateScheduleValue, 600 and 660 minutes, so both show the same window
     * before anything is saved.
     */
    fun setTimePicker(timePicker: TimePicker?, type: Int) {
        val pref_key: String
        val def_value: Int

        if (type == 0) {
            pref_key = Constant.PREF_START_TIME
            def_value = 10 * 60
        } else {
            pref_key = Constant.PREF_END_TIME
            def_value = 11 * 60
        }

        val time = Util.getInt(context!!, pref_key, def_value)

        timePicker!!.setHour(time / 60)
        timePicker.setMinute(time % 60)
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.showTitleEvent.value = getString(R.string.downtime)
        mainViewModel.showBackButtonEvent.value = true

        // Runs on every resume, so coming back from the settings screen updates DATA_ACCESS, which
        // the adapter's click handler reads.
        if (!hasUsagePermission(context!!)) {

            val builder = AlertDialog.Builder(context)
            builder.setTitle(getString(R.string.usage_data_access))
            builder.setMessage(getString(R.string.usage_data_access_sum))
            builder.setPositiveButton(
                getString(R.string.ok)
            ) { _, _ ->
                Toasty.info(
                    context!!,
                    getString(R.string.grant_permission_guide),
                    Toast.LENGTH_LONG,
                    false
                ).show()

                checkUsagePermission(context!!)
            }
            builder.setNegativeButton(
                getString(R.string.cancel)
            ) { _, _ -> }

            val alertDialog = builder.create()
            alertDialog.window?.attributes?.windowAnimations = R.style.DialogTheme
            alertDialog.setCancelable(false)

            alertDialog.show()
            Util.setBoolean(context!!, Constant.DATA_ACCESS, false)
        } else {
            Util.setBoolean(context!!, Constant.DATA_ACCESS, true)
        }
    }

    /**
     * Runs inside Observable.fromCallable on a new thread. Both lists are cleared first so a
     * second load does not add duplicates. Any exception is logged, and whatever was added before
     * it stays in the lists.
     */
    private fun getListApp() {
        listApps.clear()
        allListApps.clear()

        try {
            val packageManager: PackageManager = context!!.packageManager
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Only activities that answer MAIN/LAUNCHER are returned, so apps without a launcher
            // icon never appear.
            val packages: List<ResolveInfo> = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA)

            val seenPackages = java.util.HashMap<String, Boolean>()

            val allowedApps = ArrayList<AppDowntimeModel>()
            val appsForChoose = ArrayList<AppDowntimeModel>()
            for (info in packages) {
                val packageName = info.activityInfo.packageName
                // A package can own several launcher activities, so seenPackages keeps only its first
                // one. This app's own package is always left out.
                if (packageName != context!!.packageName && !seenPackages.containsKey(packageName)) {
                    seenPackages[packageName] = true

                    // The app's package name is itself the preference key. A stored true puts the
                    // app in the first section, and a missing key counts as false.
                    if (Util.getBoolean(context!!, packageName, false)) {
                        val label =
                            AppUtil.parsePackageName(
                                packageManager,
                                packageName
                            )
                        allowedApps.add(AppDowntimeModel(packageName, label, true))
                    } else {
                        val label =
                            AppUtil.parsePackageName(
                                packageManager,
                                packageName
                            )
                        appsForChoose.add(AppDowntimeModel(packageName, label, false))
                    }

                }
            }

            // String.compareTo compares by character value, so uppercase labels sort before
            // lowercase ones.
            allowedApps.sortWith(Comparator { o1: AppDowntimeModel, o2: AppDowntimeModel -> o1.label.compareTo(o2.label) })
            appsForChoose.sortWith(Comparator { o1: AppDowntimeModel, o2: AppDowntimeModel -> o1.label.compareTo(o2.label) })

            // Header rows are models with an empty package name. getItemViewType and the search
            // filter both rely on that empty name.
            listApps.add(AppDowntimeModel("", "", true))
            listApps.addAll(allowedApps)
            listApps.add(AppDowntimeModel("", "", true))
            listApps.addAll(appsForChoose)

            // This copies the entries themselves, so handleClick() can remove a row from allListApps
            // using the object taken from listApps.
            allListApps.addAll(listApps)
        } catch (e: java.lang.Exception) {
            Util.log("getListApp Exception " + e.toString())
        }
    }


    /**
     * Moves the tapped row to the other section and saves the new flag, but only once usage access
     * is held. For example, with [H, A, B, H, C, D], tapping D (index 5) gives [H, D, A, B, H, C]
     * and tapping A (index 1) gives [H, B, H, C, D, A]. Moved rows are added at the section edge
     * and are not re-sorted.
     */
    fun handleClick(currentIndex: Int) {

        if (!hasUsagePermission(context!!)) {

            val builder = AlertDialog.Builder(context)
            builder.setTitle(getString(R.string.usage_data_access))
            builder.setMessage(getString(R.string.usage_data_access_sum))
            builder.setPositiveButton(
                getString(R.string.ok)
            ) { _, _ ->
                Toasty.info(
                    context!!,
                    getString(R.string.grant_permission_guide),
                    Toast.LENGTH_LONG,
                    false
                ).show()

                checkUsagePermission(context!!)
            }
            builder.setNegativeButton(
                getString(R.string.cancel)
            ) { _, _ -> }

            val alertDialog = builder.create()
            alertDialog.window?.attributes?.windowAnimations = R.style.DialogTheme
            alertDialog.setCancelable(false)

            alertDialog.show()
            Util.setBoolean(context!!, Constant.DATA_ACCESS, false)
        } else {
            // Saved before the adapter's click handler reads it, so the switch is flipped only in
            // this branch.
            Util.setBoolean(context!!, Constant.DATA_ACCESS, true)

            val item = (listApps.get(currentIndex))
            if (item.isAllow) {
                // remove looks the object up with equals, so it finds the row only if allListApps
                // holds that same entry or one equal to it.
                allListApps.remove(listApps.get(currentIndex))
                allListApps.add(AppDowntimeModel(item.packageName, item.label, false))

                listApps.removeAt(currentIndex)
                listApps.add(AppDowntimeModel(item.packageName, item.label, false))
                // notifyItemMoved does not rebind the row, so its switch shows the new state only
                // because the click handler flips it.
                allowAdapter.notifyItemMoved(currentIndex, listApps.size - 1)

                Util.setBoolean(context!!, item.packageName, false)
            } else {
                allListApps.remove(listApps.get(currentIndex))
                // Index 1 is just after the first header, so a newly flagged app appears at the
                // top of the first section.
                allListApps.add(1, AppDowntimeModel(item.packageName, item.label, true))

                listApps.removeAt(currentIndex)
                listApps.add(1, AppDowntimeModel(item.packageName, item.label, true))
                allowAdapter.notifyItemMoved(currentIndex, 1)
                Util.setBoolean(context!!, item.packageName, true)
            }
        }
    }

    /**
     * The spinner is shown right away. The subscriber runs on the main thread once getListApp
     * returns, then shows the list and redraws every row.
     */
    private fun callGetApp() {

        showContent(false)

        callGetAppDisposable =
            Observable.fromCallable { getListApp() }.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    showContent(true)
                    allowAdapter.notifyDataSetChanged()
                }

    }

    override fun onDestroyView() {
        // the loading is started with a delay, so it may not have begun yet
        if (::callGetAppDisposable.isInitialized) {
            // Disposing stops the subscriber from calling showContent, and with it requireView,
            // after the view is gone.
            callGetAppDisposable.dispose()
        }
        super.onDestroyView()
    }

    /**
     * Filters allListApps by a case-insensitive substring of the label and hands the result to
     * setdata, which replaces the contents of listApps.
     */
    private fun setupSearchBar() {
        requireView().findViewById<FloatingSearchView>(R.id.schedule_floating_search_view)
            .setOnQueryChangeListener(object : FloatingSearchView.OnQueryChangeListener {
                override fun onSearchTextChanged(oldQuery: String?, newQuery: String?) {
                    Log.e("TAVANNHO", oldQuery + " , " + newQuery)

                    val listQuery = ArrayList<AppDowntimeModel>()
                    for (item in allListApps) {
                        // Header rows always pass, so both section titles stay visible. An empty
                        // query matches every label because every string contains the empty
                        // string.
                        if (item.packageName.isEmpty() || item.label.toLowerCase()
                                .contains(newQuery!!.toLowerCase())
                        ) {
                            listQuery.add(item)
                        }
                    }
                    allowAdapter.setdata(listQuery)
                }
            })
    }

    /**
     * Only MODE_ALLOWED counts as granted, so MODE_DEFAULT and MODE_IGNORED both return false.
     */
    private fun hasUsagePermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode =
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        return (mode == AppOpsManager.MODE_ALLOWED)
    }

    /**
     * Starts watching the usage stats op before opening the settings screen, so a grant made there
     * is seen. Any exception, including a missing settings activity, is silently ignored.
     */
    private fun checkUsagePermission(context: Context) {
        try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            appOps.startWatchingMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.packageName,
                object : AppOpsManager.OnOpChangedListener {
                    override fun onOpChanged(op: String, packageName: String) {
                        val mode = appOps.checkOpNoThrow(
                            AppOpsManager.OPSTR_GET_USAGE_STATS,
                            Process.myUid(), context.packageName
                        )
                        // The listener can fire for other changes, such as the op being revoked,
                        // so it waits until the mode is allowed.
                        if (mode != AppOpsManager.MODE_ALLOWED) {
                            return
                        }
                        // access to usage stats was granted: restart the app
                        appOps.stopWatchingMode(this)
                        val intent = Intent(context, MainActivity::class.java)
                        // CLEAR_TASK with NEW_TASK ends the current task and starts MainActivity
                        // fresh.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                })

            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        } catch (ignored: Exception) {

        }
    }

    //adapter
    class DowntimeAdapter(
        private val fragment: DowntimeFragment,
        private val appItems: ArrayList<AppDowntimeModel>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Row for one app: the switch shows isAllow, with the app's icon and label next to it.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var ic_indicator: SwitchButton = view.findViewById(R.id.ic_indicator)
            var ic_app: ImageView = view.findViewById(R.id.ic_app)
            var app_name: TextView = view.findViewById(R.id.app_name)
        }

        /**
         * Row for a section title, used for models whose package name is empty.
         */
        class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var header: TextView = itemView.findViewById(R.id.header)
        }

        /**
         * Binds app rows and header rows. Clicks go back to the fragment, which owns the list
         * changes and the stored flags.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = appItems[position]
            if (getItemViewType(position) == USER_TYPE) {
                val userViewHolder =
                    holder as ViewHolder
                userViewHolder.ic_indicator.isChecked = item.isAllow
                holder.itemView.setOnClickListener {
                    // adapterPosition is read when the click happens, not when the row was bound,
                    // because rows move through notifyItemMoved without being bound again.
                    fragment.handleClick(userViewHolder.adapterPosition)
                    // handleClick has just saved DATA_ACCESS, so the switch flips only when the
                    // move actually happened.
                    if (Util.getBoolean(fragment.context!!, Constant.DATA_ACCESS, false)) {
                        userViewHolder.ic_indicator.isChecked =
                            !userViewHolder.ic_indicator.isChecked
                    }
                }

                userViewHolder.app_name.text = item.label
                // The icon is loaded from the package through AppUtil each time the row is bound,
                // with a cross-fade.
                Glide.with(fragment.context!!)
                    .load(
                        AppUtil.getPackageIcon(
                            fragment.context, item.packageName
                        )
                    )
                    .transition(
                        DrawableTransitionOptions().crossFade()
                    )
                    .into(userViewHolder.ic_app)
            } else {
                val headerViewHolder =
                    holder as SectionHeaderViewHolder
                var data = ""
                // The header at position 0 shows "Blocked Apps" and any other header shows "Choose
                // Apps", so the titles depend on the header's position, not on its data.
                if (position == 0) {
                    data = "Blocked Apps"
                } else {
                    data = "Choose Apps"
                }
                headerViewHolder.header.text = data
            }
        }

        /**
         * Picks the row layout from the type returned by getItemViewType, so the header and app
         * layouts are never mixed up.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == USER_TYPE) {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_downtime, parent, false)
                ViewHolder(itemView)
            } else {
                val itemView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_app_header, parent, false)
                SectionHeaderViewHolder(itemView)
            }
        }


        //seperate header
        override fun getItemViewType(position: Int): Int {
            // An empty package name marks a header, matching the placeholder models that
            // getListApp adds.
            if (appItems[position].packageName.isEmpty()) {
                return HEADER_TYPE
            }
            return USER_TYPE
        }

        override fun getItemCount(): Int {
            return appItems.size
        }

        /**
         * appItems is the fragment's listApps, so this replaces the list the fragment indexes in
         * handleClick, not a copy.
         */
        fun setdata(appItemList: java.util.ArrayList<AppDowntimeModel>) {
            appItems.clear()
            appItems.addAll(appItemList)
            notifyDataSetChanged()
        }

        /**
         * The two values only need to differ. onBindViewHolder and onCreateViewHolder treat any
         * value other than USER_TYPE as a header.
         */
        companion object {
            private const val USER_TYPE = 1
            private const val HEADER_TYPE = 2
        }
    }
    //adapter end
}
