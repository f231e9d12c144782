package com.ixledor.screentime.service

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util

class NotificationService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Other apps' notifications are cancelled only if the listener is enabled, GAMEMODE is on
        // and IS_BLOCK_ALL or SPHelper.isBlockSpecific holds. Both preferences read as true when
        // unset; SPHelper checks that the app in front is one the user chose.
        if (Util.isNotificationServiceEnabled(this) && Util.getBoolean(this, Constant.GAMEMODE, true)
            && (
                Util.getBoolean(this, Constant.IS_BLOCK_ALL, true) || SPHelper.isBlockSpecific(this)
                )) {
            cancelAllNotifications()
        }
        // Runs for every posted notification, whatever the check above decided. This cancelAll
        // clears only this app's own notifications.
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancelAll()
        AppRepository.getInstance(this).deleteNotifications()
    }

    override fun onListenerDisconnected() {
        // requestRebind exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(ComponentName(this, NotificationService::class.java))
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        AppRepository.getInstance(this).deleteNotifications()
    }
}
