package com.ixledor.screentime.data

/**
 * One app, or one session of it, built from usage events. Times are in milliseconds.
 */
data class AppItem(
    var mName: String = "",
    var mPackageName: String = "",
    var mEventTime: Long = 0,
    var mUsageTime: Long = 0,
    var mEventType: Int = 0,
    var mCount: Int = 0
)
