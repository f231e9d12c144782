/*
 * Builds one process-wide Room database holding only the notifications table and hands out its
 * DAO, so all callers share a single instance through getInstance.
 */
package com.ixledor.screentime.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ixledor.screentime.db.entity.NotificationItem

@Database(entities = [NotificationItem::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun notificationDao(): AppDao.NotificationDao

    companion object {

        private var sInstance: AppDatabase? = null

        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            if (sInstance == null) {
                // applicationContext keeps an Activity from being held, a version change without a
                // migration wipes stored notifications, and main-thread queries are allowed for
                // the synchronous DAO writes.
                sInstance = Room.databaseBuilder(context.applicationContext,
                        AppDatabase::class.java, "com.ixledor.screentime.db").fallbackToDestructiveMigration().allowMainThreadQueries()
                        .build()
            }
            return sInstance!!
        }
    }
}
