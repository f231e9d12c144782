/*
 * Declares the Room queries over the notifications table as a DAO nested inside AppDao. Every read
 * returns a Maybe of a row list, and every write runs synchronously on the calling thread. The
 * read queries split rows by a cutoff timestamp: time at or after it counts as today, time before
 * it counts as older.
 */
package com.ixledor.screentime.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixledor.screentime.db.entity.NotificationItem
import io.reactivex.Maybe

interface AppDao {

    @Dao
    interface NotificationDao {
        @Query("SELECT * FROM notifications")
        fun getNotifications(): Maybe<List<NotificationItem>>

        /**
         * REPLACE overwrites any existing row with the same id, while an item left at id 0 gets a
         * newly generated key.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun insertNotification(notificationItem: NotificationItem)

        @Query("DELETE FROM notifications")
        fun deleteNotifications()

        @Delete
        fun deleteNotification(noti: NotificationItem)

        /**
         * A row whose time equals timeStart exactly counts here, not in the older query.
         */
        @Query("SELECT * FROM notifications WHERE time >=:timeStart")
        fun getNotificationsToday(timeStart: Long): Maybe<List<NotificationItem>>

        /**
         * There is no lower bound, so this returns every stored row older than timeStart, however
         * old.
         */
        @Query("SELECT * FROM notifications WHERE time <:timeStart")
        fun getNotificationsYesterday(timeStart: Long): Maybe<List<NotificationItem>>

        @Query("SELECT * FROM notifications WHERE time >=:timeStart AND packageName == :packageId")
        fun getNotificationsToday(timeStart: Long, packageId: String): Maybe<List<NotificationItem>>

        @Query("SELECT * FROM notifications WHERE time <:timeStart  AND packageName == :packageId")
        fun getNotificationsYesterday(timeStart: Long, packageId: String): Maybe<List<NotificationItem>>

        @Query("DELETE FROM notifications WHERE time <:timeStart")
        fun deleteOldData(timeStart: Long)

        @Query("DELETE  FROM notifications WHERE id =:id")
        fun deleteNotification(id: Int)

        @Query("DELETE  FROM notifications WHERE packageName =:packageName AND title = :title AND text=:content")
        fun deleteNotification(packageName: String, title: String, content: String)

        /**
         * interval is compared as a timestamp, so only matching rows with time strictly after it
         * are deleted.
         */
        @Query("DELETE  FROM notifications WHERE packageName =:packageName AND title = :title AND text=:content AND time>:interval")
        fun deleteNotification(packageName: String, title: String, content: String, interval: Long)
    }
}
