package com.ixledor.screentime.util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import java.util.Calendar

object AppUtil {

    /**
     * Local midnight of today, in milliseconds.
     */
    fun getTodayStart(): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    fun getYesterdayStart(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = getTodayStart()
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        return calendar.timeInMillis
    }

    /**
     * [begin, end] in milliseconds: today runs from midnight to now, yesterday is the whole day
     * before.
     */
    fun getTimeRange(sortEnum: SortEnum): LongArray = when (sortEnum) {
        SortEnum.TODAY -> longArrayOf(getTodayStart(), System.currentTimeMillis())
        SortEnum.YESTERDAY -> longArrayOf(getYesterdayStart(), getTodayStart())
    }

    /**
     * The app's label, or the package name itself when it is not installed.
     */
    fun parsePackageName(packageManager: PackageManager, packageName: String): String = try {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }

    fun getPackageIcon(context: Context?, packageName: String): Drawable? =
        if (context == null) null else Util.getAppIcon(context, packageName)

    fun isInstalled(packageManager: PackageManager, packageName: String): Boolean = try {
        packageManager.getApplicationInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Short duration text: "1h 05m", "3m 20s" or "45s".
     */
    fun formatMilliSeconds(milliSeconds: Long): String {
        val seconds = milliSeconds / 1000
        val hours = seconds / 3600
        val minutes = seconds / 60 % 60
        return when {
            hours > 0 -> String.format("%dh %02dm", hours, minutes)
            minutes > 0 -> String.format("%dm %02ds", minutes, seconds % 60)
            else -> String.format("%ds", seconds)
        }
    }
}
