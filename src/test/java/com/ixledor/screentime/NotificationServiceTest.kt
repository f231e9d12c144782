/*
 * Robolectric tests for NotificationService while game mode is on. Each test builds a fresh
 * service, posts a notification from "com.chat" through onNotificationPosted, and counts how many
 * notifications stay active. Setup grants notification and usage access and flags "com.game" as a
 * chosen app. The tests check block-all mode, game mode off, and the chosen-apps mode, which
 * depends on which app usage events put in front last and on usage access.
 */
package com.ixledor.screentime

import android.app.AppOpsManager
import android.app.Notification
import android.app.usage.UsageEvents
import com.ixledor.screentime.service.NotificationService
import com.ixledor.screentime.util.Util
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationServiceTest : AppTest() {

    @Before
    fun gameModeOn() {
        grantNotificationAccess()
        usageAccess(AppOpsManager.MODE_ALLOWED)
        Util.setBoolean(app, "GAMEMODE", true)
        // "IS_BLOCK_ALL" is not set here, so the tests that leave it alone run in block-all mode.
        Util.setBoolean(app, "com.game", true)
    }

    /** Posts a chat app's notification and returns how many notifications are left. */
    private fun postNotification(): Int {
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        shadowOf(service).addActiveNotification("com.chat", 1, Notification.Builder(app, "c").setContentTitle("hi").build())
        // Hands the active notification to the service as if the system had just posted it. A
        // result of 0 means the service cancelled it.
        service.onNotificationPosted(service.activeNotifications[0])
        return service.activeNotifications.size
    }

    private fun inFront(pkg: String) = usageEvent(pkg, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND)

    @Test
    fun blockAllCancelsOtherAppsNotifications() {
        assertEquals(0, postNotification())
    }

    @Test
    fun gameModeOffLetsNotificationsThrough() {
        Util.setBoolean(app, "GAMEMODE", false)
        assertEquals(1, postNotification())
    }

    @Test
    fun chosenAppsModeBlocksOnlyWhileAChosenAppIsInFront() {
        Util.setBoolean(app, "IS_BLOCK_ALL", false)
        // "com.other" came to the front 5 s ago and "com.game" 1 s ago, so the chosen app is the
        // latest in front and the notification is cancelled.
        usageEvent("com.other", System.currentTimeMillis() - 5000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        inFront("com.game")
        assertEquals(0, postNotification())

        // "com.other" moving to the front 0.5 s ago becomes the latest event, so the next
        // notification stays.
        usageEvent("com.other", System.currentTimeMillis() - 500, UsageEvents.Event.MOVE_TO_FOREGROUND)
        assertEquals(1, postNotification())
    }

    @Test
    fun chosenAppsModeNeedsUsageAccess() {
        Util.setBoolean(app, "IS_BLOCK_ALL", false)
        inFront("com.game")
        // Usage access is withdrawn after the events are recorded, and the notification is then
        // let through.
        usageAccess(AppOpsManager.MODE_DEFAULT)
        assertEquals(1, postNotification())
    }
}
