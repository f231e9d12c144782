package com.ixledor.screentime.data

import android.app.usage.UsageEvents

/**
 * Keeps what is needed of a usage event, since UsageEvents refills one Event object.
 */
class ClonedEvent(event: UsageEvents.Event) {
    val timeStamp: Long = event.timeStamp
}
