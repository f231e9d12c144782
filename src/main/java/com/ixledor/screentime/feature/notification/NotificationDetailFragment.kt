/*
 * Shows the stored notifications of one package for one interval as a swipe-to-delete list. The
 * package and interval are read from the fragment arguments in onCreate. onViewCreated then builds
 * the RecyclerView, adapter and swipe helper and schedules the first load, and pull-to-refresh
 * repeats the same load. Each load runs the AppRepository query on a new thread, delivers it on
 * the main thread and refills listNotifications, which the adapter holds by reference. Swiping a
 * row deletes it from the repository and from that shared list.
 */
package com.ixledor.screentime.feature.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.cusview.SwipeAndDragHelper
import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.util.AppUtil
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_notification_detail.*

class NotificationDetailFragment : BaseFragment() {
    // Stays empty unless the arguments carry PASS_FRAGMENT_PACKAGE, and is passed unchanged to the
    // repository query.
    var packageName: String = ""
    var intervalType: Int = 0

    lateinit var detailsAdapter: NotificationAdapter
    // The adapter keeps this exact instance, so loads must change it in place; assigning a new
    // list here would leave the adapter showing the old rows.
    val listNotifications = ArrayList<NotificationModel>()

    override fun getLayoutId(): Int = R.layout.fragment_notification_detail

    override fun onViewCreated(view: View?) {
        recyclerView.layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, LinearLayoutManager.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.details_item_divider, null))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.itemAnimator = DefaultItemAnimator()

        detailsAdapter = NotificationAdapter(this, listNotifications)
        recyclerView.adapter = detailsAdapter

        swipe_refresh.setOnRefreshListener { callGetNotifications() }

        // The first load is posted to run 300 ms later instead of inline, and the refresh listener
        // above calls the same method.
        handler.postDelayed({
            callGetNotifications()
        }, 300)

        // The helper gets the adapter as its ActionCompletionContract, so a finished swipe ends in
        // onViewSwiped below.
        val callback = SwipeAndDragHelper(detailsAdapter)
        val mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(recyclerView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        if (arguments != null) {
            // When a key is absent, the defaults give an empty package name and interval type 0.
            packageName = arguments!!.getString(Constant.PASS_FRAGMENT_PACKAGE, "")
            intervalType = arguments!!.getInt(Constant.PASS_FRAGMENT_INTERVAL, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.apply {
            this.showTitleEvent.value = getString(R.string.notification_title)
            this.showBackButtonEvent.value = true
        }
    }

    // Hides the list, then replaces its contents with the query result and shows it again; each
    // call adds its subscription to compositeDisposable.
    private fun callGetNotifications() {
        showContent(false)

        compositeDisposable.add(
            AppRepository.getInstance(context!!).getNotificationsById(intervalType, packageName)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list ->
                    listNotifications.clear()
                    // Each record becomes a model with its app name resolved from the package and
                    // a fixed count of 1; the record time goes into last_use, which the sort and
                    // the time column read.
                    list.forEach { app ->
                        listNotifications.add(
                            NotificationModel(
                                app.id,
                                app.packageName,
                                AppUtil.parsePackageName(context!!.packageManager, app.packageName),
                                app.time,
                                1,
                                app.title,
                                app.text
                            )
                        )
                    }
                    // Newest notifications first
                    listNotifications.sortWith(Comparator { left, right -> right.last_use.compareTo(left.last_use) })
                    // A full refresh is signalled because every row may have changed after the
                    // clear and refill.
                    detailsAdapter.notifyDataSetChanged()
                    showContent(true)
                })
    }

    override fun onDestroyView() {
        // Clearing drops any query still running, so its callback will not touch the views once
        // they are gone.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    // Toggles between the loading indicator and the list
    private fun showContent(show: Boolean) {
        // Showing the content also stops the spinner that a pull-to-refresh gesture started.
        if (show) {
            swipe_refresh.isRefreshing = false
            loading.visibility = View.GONE
            swipe_refresh.visibility = View.VISIBLE
        } else {
            loading.visibility = View.VISIBLE
            swipe_refresh.visibility = View.GONE
        }
    }

    class NotificationAdapter(
        private val fragment: NotificationDetailFragment,
        private val appItems: ArrayList<NotificationModel>
    ) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>(), SwipeAndDragHelper.ActionCompletionContract {
        override fun onViewMoved(oldPosition: Int, newPosition: Int) {}

        /**
         * The id is read before removeAt, because after the removal this position points at the
         * next notification.
         */
        override fun onViewSwiped(position: Int) {
            AppRepository.getInstance(fragment.context!!).deleteNotification(appItems[position].id)
            appItems.removeAt(position)
            notifyItemRemoved(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_notification_detail,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val app = appItems[position]
            holder.itemView.setOnClickListener { }
            // An empty title falls back to the app name of the package, and empty content falls
            // back to the no_content string.
            holder.title.text = if (app.title.isEmpty()) {
                AppUtil.parsePackageName(fragment.context!!.packageManager, app.packageId)
            } else {
                app.title
            }
            holder.content.text = if (app.content.isEmpty()) {
                fragment.context!!.getString(R.string.no_content)
            } else {
                app.content
            }
            // last_use holds the notification time, so this shows when it arrived, formatted as a
            // time of day.
            holder.app_time.text = Util.getTimeOfDayFromTimestamp(app.last_use)
            Glide.with(fragment.context!!)
                .load(AppUtil.getPackageIcon(fragment.context, app.packageId))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.mIcon)
        }

        override fun getItemCount(): Int {
            return appItems.size
        }

        /**
         * Each inflated row looks up its four views once, so binding only assigns text and the
         * icon.
         */
        inner class ViewHolder
        constructor(view: View) : RecyclerView.ViewHolder(view) {
            var title: TextView = view.findViewById(R.id.title)
            var content: TextView = view.findViewById(R.id.content)
            var app_time: TextView = view.findViewById(R.id.app_time)
            var mIcon: ImageView = view.findViewById(R.id.app_image)
        }
    }
}
