package com.ixledor.screentime.service

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import com.ixledor.screentime.util.Util

object SPHelper {

    /**
     * True while the app in front, the one with the latest MOVE_TO_FOREGROUND of the last day, is
     * one the user chose on the app list. False without usage access.
     */
    fun isBlockSpecific(context: Context): Boolean {
        if (!Util.hasUsagePermission(context)) return false
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - 24 * 60 * 60 * 1000L, now)
        val event = UsageEvents.Event()
        var foreground: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.packageName
            }
        }
        return foreground != null && Util.getBoolean(context, foreground, false)
    }
}
