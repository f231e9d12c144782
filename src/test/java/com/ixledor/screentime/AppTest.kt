package com.ixledor.screentime

import android.app.AppOpsManager
import android.app.Application
import android.app.Dialog
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import com.ixledor.screentime.feature.settings.pattern.PatternView
import java.security.MessageDigest
import androidx.recyclerview.widget.RecyclerView
import com.ixledor.screentime.db.AppDatabase
import com.ixledor.screentime.db.AppRepository
import com.ixledor.screentime.service.NotificationService
import io.reactivex.Scheduler
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import com.arainyday.pubgmode.gamemode.R
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs the app under Robolectric.
 * The system is fed through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Background work runs on the main looper too, so idle() finishes it in order. */
    @Before
    fun runBackgroundWorkOnTheMainLooper() {
        runBackgroundWorkOn(Schedulers.from { Handler(Looper.getMainLooper()).post(it) })
        // An error no subscriber takes crashes the app on a phone, so it fails the test here.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
    }

    private val crashes = ArrayList<Throwable>()

    private fun runBackgroundWorkOn(scheduler: Scheduler) {
        RxJavaPlugins.setNewThreadSchedulerHandler { scheduler }
        RxJavaPlugins.setIoSchedulerHandler { scheduler }
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
    }

    @After
    fun resetAppSingletons() {
        RxJavaPlugins.reset()
        val database = AppDatabase::class.java.getDeclaredField("sInstance").apply { isAccessible = true }
        (database.get(null) as AppDatabase?)?.close()
        database.set(null, null)
        AppRepository::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        assertEquals(listOf<Throwable>(), crashes)
    }

    fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun launch(tag: String): MainActivity = launch().also { it.showFragment(tag); idle() }

    fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun latestAlert(): android.app.AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun android.app.AlertDialog.title(): CharSequence = shadowOf(this).title

    /** Usage access is granted (MODE_ALLOWED) or not (MODE_DEFAULT, as on a new phone). */
    fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    fun grantNotificationAccess() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationService::class.java).flattenToString())
    }

    /** Installs an app with a launcher activity. */
    fun installApp(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Back right after opening the screen, before its delayed load starts: nothing may reach the gone view. */
    fun backBeforeTheLoad(tag: String) {
        val activity = launch()
        activity.showFragment(tag)
        activity.supportFragmentManager.executePendingTransactions()
        activity.onBackPressed()
        idle()
    }

    /** Home while the screen's load is still running, then back to the app: the load's result shows. */
    fun homeDuringTheLoad(tag: String) {
        val background = TestScheduler()
        runBackgroundWorkOn(background)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().showFragment(tag)
        idle()
        controller.pause().stop()
        background.triggerActions()
        controller.restart().resume()
        idle()
        assertEquals(tag, View.GONE, controller.get().view<View>(R.id.loading).visibility)
    }

    fun usageEvent(pkg: String, time: Long, type: Int) =
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, time, type)
}

/** The row at [position], laid out as on a phone screen. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}


/** Draws a pattern through the given dots (0..8, row by row) with the finger. */
fun PatternView.draw(vararg dots: Int) {
    check(width > 0) { "pattern view not laid out" }
    fun touch(action: Int, dot: Int) = dispatchTouchEvent(
        MotionEvent.obtain(0, 0, action, (dot % 3 + 0.5f) * width / 3, (dot / 3 + 0.5f) * height / 3, 0))
    touch(MotionEvent.ACTION_DOWN, dots[0])
    dots.forEach { touch(MotionEvent.ACTION_MOVE, it) }
    touch(MotionEvent.ACTION_UP, dots.last())
}

/** The stored form of a pattern: SHA-1 of the dot numbers, in hex. */
fun sha1(vararg dots: Int): String =
    MessageDigest.getInstance("SHA-1").digest(ByteArray(dots.size) { dots[it].toByte() }).joinToString("") { "%02x".format(it) }
