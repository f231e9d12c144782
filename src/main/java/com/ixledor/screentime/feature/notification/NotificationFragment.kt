/*
 * Shows how many notifications each app posted over a chosen interval, as a list with one row per
 * package. The interval spinner and the sort dialog both call callGetNotifications, which queries
 * AppRepository off the main thread, groups the results by package, sorts them and refreshes the
 * adapter. The fragment and NotificationAdapter share the listNotifications instance, so the
 * adapter sees whatever the query callback last wrote. Tapping a row sends the package and the
 * current interval to a detail screen through mainViewModel.
 */
package com.ixledor.screentime.feature.notification

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.data.AppBundle
import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.db.entity.NotificationItem
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NotificationFragment : BaseFragment() {

    lateinit var detailsAdapter: NotificationAdapter
    /**
     * Sum of the notifications kept after the uninstalled-app filter. It is reset to zero at the
     * start of every query.
     */
    var totalNotis: Long = 0
    /**
     * Position selected in the duration spinner, passed as-is to the repository query and to the
     * detail screen.
     */
    var intervalType = 0
    /**
     * The adapter holds this same list instance, so it is filled in place with clear and addAll
     * rather than replaced.
     */
    val listNotifications: ArrayList<NotificationModel> = ArrayList()
    override fun getLayoutId(): Int = R.layout.fragment_notification

    override fun onViewCreated(view: View?) {
        initSpinner()
        requireView().findViewById<ImageView>(R.id.sort).setOnClickListener {
            triggerSort()
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.recyclerView).context,
            DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.details_item_divider, null))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
            DefaultItemAnimator()
        detailsAdapter =
            NotificationAdapter(this, listNotifications)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = detailsAdapter
        // Pulling to refresh only hides the indicator. Reloads come from the initial delayed call,
        // the spinner and the sort dialog.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing =
                false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This is the only initial query, because the spinner listener ignores its first selection
        // callback.
        handler.postDelayed({ callGetNotifications() }, 300)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.showTitleEvent.value = getString(R.string.notification_title)
        mainViewModel.showBackButtonEvent.value = true
    }

    private fun triggerSort() {
        // The preselected choice is the stored sort index (default 0). Picking an item saves its
        // index and reloads, so the new order persists across visits.
        val sortDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.sort)
            .setSingleChoiceItems(
                R.array.sort_noti,
                Util.getInt(requireContext(), Constant.PREF_LIST_SORT_NOTI, 0)
            ) { dialogInterface: DialogInterface, i: Int ->
                Util.setInt(requireContext(), Constant.PREF_LIST_SORT_NOTI, i)
                callGetNotifications()
                dialogInterface.dismiss()
            }.create()
        sortDialog.show()
    }

    private fun initSpinner() {
        val adapter = ArrayAdapter.createFromResource(
            requireContext(), R.array.duration,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner).adapter = adapter
        // Setting the adapter fires onItemSelected once on its own. This flag swallows that first
        // call so it does not duplicate the initial load posted in onActivityCreated.
        var isSpinnerInitial = true
        requireView().findViewById<Spinner>(R.id.spinner).onItemSelectedListener =
            object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    i: Int,
                    l: Long
                ) {
                    if (!isSpinnerInitial) {
                        intervalType = i
                        callGetNotifications()
                    }
                    isSpinnerInitial = false
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {}
            }
    }

    private fun callGetNotifications() {
        totalNotis = 0
        // The loading view shows only when there is nothing to display yet. A reload over existing
        // rows keeps the old list visible until the new data arrives.
        val needCallShowContent = listNotifications.isEmpty()
        if (needCallShowContent) {
            showContent(false)
        }
        // The query runs on a new thread and the callback runs on the main thread, where it
        // touches views and the adapter. Adding it to compositeDisposable lets onDestroyView
        // cancel it.
        compositeDisposable.add(
            AppRepository.getInstance(requireContext())
                .getNotifications(intervalType)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { notificationItems: List<NotificationItem> ->
                    val notificationsByPackage =
                        hashMapOf<String, NotificationModel>()                    // notification summary per package name
                    for (notificationItem in notificationItems) {
                        // A row is kept if hiding is off, or if hiding is on and the package is
                        // installed. The setting defaults to true, so with no stored value, items
                        // from uninstalled packages are skipped.
                        if ((Util.getBoolean(
                                requireContext(),
                                Constant.HIDE_UNINSTALL_APP,
                                true
                            ) && AppUtil.isInstalled(
                                requireContext().packageManager,
                                notificationItem.packageName
                            )) || !Util.getBoolean(
                                requireContext(),
                                Constant.HIDE_UNINSTALL_APP,
                                true
                            )
                        ) {
                            // On a repeat package, the model is rebuilt from the current item with
                            // the count raised by one. The row therefore carries the id, time and
                            // title of the last item for that package in query order, not
                            // necessarily the newest one.
                            if (notificationsByPackage.containsKey(notificationItem.packageName)) {
                                notificationsByPackage[notificationItem.packageName] =
                                    NotificationModel(
                                        notificationItem.id,
                                        notificationItem.packageName,
                                        AppUtil.parsePackageName(requireContext().packageManager, notificationItem.packageName),
                                        notificationItem.time,
                                        notificationsByPackage[notificationItem.packageName]!!.times + 1,
                                        notificationItem.title,
                                        "",
                                    )
                                totalNotis++
                                continue
                            }
                            notificationsByPackage[notificationItem.packageName] =
                                NotificationModel(
                                    notificationItem.id,
                                    notificationItem.packageName,
                                    AppUtil.parsePackageName(requireContext().packageManager, notificationItem.packageName),
                                    notificationItem.time,
                                    1,
                                    notificationItem.title,
                                    ""
                                )
                            totalNotis++
                        }
                    }
                    // HashMap values come out in no defined order. The sort below gives them their
                    // order, and only sort types 0 and 1 are handled.
                    listNotifications.clear()
                    listNotifications.addAll(notificationsByPackage.values)
                    val sortType = Util.getInt(requireContext(), Constant.PREF_LIST_SORT_NOTI, 0)
                    if (sortType == 0) {
                        // Sort type 0 is newest first: comparing b's last_use against a's reverses
                        // the natural order.
                        listNotifications.sortWith { obj: NotificationModel, app2: NotificationModel ->
                            compareValues(app2.last_use, obj.last_use)
                        }
                    } else if (sortType == 1) {
                        // Sort type 1 is the most frequent first. For example, counts 2 and 5 give
                        // 5 - 2 > 0, so the row with 5 comes before the row with 2.
                        listNotifications.sortWith { obj: NotificationModel, app2: NotificationModel ->
                            app2.times - obj.times
                        }
                    }
                    detailsAdapter.notifyDataSetChanged()
                    // The safe call leaves the text unchanged when that view is absent from the
                    // layout.
                    requireView().findViewById<TextView>(R.id.total_notifications)?.text =
                        "${totalNotis} ${getString(R.string.time_s)}"
                    if (needCallShowContent) showContent(true)
                })
    }

    /**
     * Switches between the progress bar and the list plus the enable layout. Only the show branch
     * also stops the refresh indicator.
     */
    private fun showContent(show: Boolean) {
        if (show) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.enable).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.enable).visibility = View.GONE
        }
    }

    //clear pending queries when the fragment's view is destroyed
    override fun onDestroyView() {
        // clear() disposes pending queries so their callbacks never touch a destroyed view. Unlike
        // dispose(), it leaves the container usable for queries added when the view comes back.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /**
     * Binds NotificationModel rows to item_notification views. It reads the fragment's
     * intervalType and mainViewModel when a row is tapped.
     */
    class NotificationAdapter(
        private val fragment: NotificationFragment,
        private val appItems: ArrayList<NotificationModel>
    ) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
        inner class ViewHolder(mainView: View) :
            RecyclerView.ViewHolder(mainView) {
            var mName: TextView = mainView.findViewById(R.id.app_name)
            var mTime: TextView = mainView.findViewById(R.id.app_time)
            var mTitle: TextView = mainView.findViewById(R.id.app_usage)
            var mIcon: ImageView = mainView.findViewById(R.id.app_image)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.item_notification, viewGroup, false
                )
            )
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
            val listItem = appItems[i]
            // The interval is read when the row is tapped, not when it is bound, so the detail
            // screen gets the spinner's current value.
            viewHolder.itemView.setOnClickListener {
                //go to a new info fragment which have more details about this app
                val args = Bundle()
                args.putString(Constant.PASS_FRAGMENT_PACKAGE, listItem.packageId)
                args.putInt(Constant.PASS_FRAGMENT_INTERVAL, fragment.intervalType)
                fragment.mainViewModel.showFragmentWithBundleEvent.value =
                    AppBundle(Constant.NOTIFICATON_DETAIL_TAG, args)
            }
            // The count is appended only above one. For example, three items from an app named
            // Chat show "Chat (3)", and a single item shows just "Chat".
            viewHolder.mName.text =
                "${listItem.name}${if (listItem.times > 1) " (${listItem.times})" else ""}"
            viewHolder.mTime.text =
                Util.getTimeOfDayFromTimestamp(listItem.last_use)
            viewHolder.mTitle.text = listItem.title
            // Glide loads the icon into the recycled ImageView, and the cross-fade animates the
            // swap when the row is reused.
            Glide.with(fragment.requireContext())
                .load(
                    AppUtil.getPackageIcon(fragment.context, listItem.packageId)
                ).transition(DrawableTransitionOptions().crossFade()).into(
                    viewHolder.mIcon
                )
        }

        /**
         * Tracks the shared list directly, so the count matches it after notifyDataSetChanged.
         */
        override fun getItemCount(): Int = appItems.size
    }

}
