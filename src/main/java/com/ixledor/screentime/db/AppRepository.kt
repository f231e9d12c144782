/*
 * Wraps the notification DAO and turns a today-or-older choice into a timestamp cutoff taken from
 * AppUtil, so callers never pass raw times. A single shared instance comes from getInstance, and
 * its init fetches the DAO from the shared AppDatabase. Reads return Maybe, while inserts and
 * deletes run on the caller's thread.
 */
package com.ixledor.screentime.db

import android.content.Context
import com.ixledor.screentime.db.entity.NotificationItem
import com.ixledor.screentime.util.AppUtil
import io.reactivex.Maybe

class AppRepository(context: Context) {
    /**
     * Has no initializer and is assigned once in the init block at the end of the class.
     */
    private val notificationDao: AppDao.NotificationDao

    // type 0 selects today's notifications, anything else the older ones
    fun getNotifications(type: Int): Maybe<List<NotificationItem>> {
        return if (type == 0) {
            getNotificationsToday()
        } else {
            getNotificationsYesterday()
        }
    }

    /**
     * Works like getNotifications but filtered to one package: type 0 with a given package returns
     * only that app's rows from today's start on.
     */
    fun getNotificationsById(type: Int, package_id: String): Maybe<List<NotificationItem>> {
        return if (type == 0) {
            getNotificationsTodayById(package_id)
        } else {
            getNotificationsYesterdayById(package_id)
        }
    }

    fun insertNotification(notificationItem: NotificationItem) {
        notificationDao.insertNotification(notificationItem)
    }

    fun deleteNotifications() {
        notificationDao.deleteNotifications()
    }

    fun deleteNotification(noti: NotificationItem) {
        notificationDao.deleteNotification(noti)
    }

    fun deleteNotification(id: Int) {
        notificationDao.deleteNotification(id)
    }

    fun deleteNotification(packageName: String, title: String, content: String) {
        notificationDao.deleteNotification(packageName, title, content)
    }

    fun deleteNotification(packageName: String, title: String, content: String, interval: Long) {
        notificationDao.deleteNotification(packageName, title, content, interval)
    }

    fun getNotificationsToday(): Maybe<List<NotificationItem>> {
        return notificationDao.getNotificationsToday(AppUtil.getTodayStart())
    }

    /**
     * Today's start is the upper bound, so this returns every stored row before today, not only
     * those from the previous day.
     */
    fun getNotificationsYesterday(): Maybe<List<NotificationItem>> {
        return notificationDao.getNotificationsYesterday(AppUtil.getTodayStart())
    }

    fun getNotificationsTodayById(package_id: String): Maybe<List<NotificationItem>> {
        return notificationDao.getNotificationsToday(AppUtil.getTodayStart(), package_id)
    }

    fun getNotificationsYesterdayById(package_id: String): Maybe<List<NotificationItem>> {
        return notificationDao.getNotificationsYesterday(AppUtil.getTodayStart(), package_id)
    }

    /**
     * The cutoff comes from getYesterdayStart rather than getTodayStart, so rows between that
     * point and today's start survive and still show in the older queries.
     */
    fun deleteOldData() {
        notificationDao.deleteOldData(AppUtil.getYesterdayStart())
    }

    companion object {

        private var sInstance: AppRepository? = null

        /**
         * Synchronized so two threads cannot both see null and build two repositories; only the
         * first caller's context is used.
         */
        @Synchronized
        fun getInstance(context: Context): AppRepository {
            if (sInstance == null) {
                sInstance = AppRepository(context)
            }
            return sInstance!!
        }
    }

    /**
     * Runs during construction, so the DAO is set before any method can be called.
     */
    init {
        val database = AppDatabase.getInstance(context)
        notificationDao = database.notificationDao()
    }
}
