/*
 * A single object gathers the app's shared helpers. Most settings go through getInt, getBoolean
 * and getData or their setters, which all use one private preferences file named after the
 * package, and typed accessors such as getEnable, getMute, the lock options and the per-package
 * extra time build on them. The other helpers wrap system services and intents: permission checks,
 * home launcher lookup, audio and network state, and opening settings, store, mail or share
 * screens. isOnSchedule reads the stored start and end minutes and compares them with the current
 * clock.
 */
package com.ixledor.screentime.util

import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import es.dmoral.toasty.R
import java.util.Calendar
import java.util.Date

object Util{
   /**
    * Every log helper writes under this one tag, so filtering by it shows all of the app's
    * messages.
    */
   private  var TAG = "screentime.log"
    const val ENABLE = "ENABLE"
    const val MUTE = "MUTE"

    fun getEnable(context:Context):Boolean{
        return getBoolean(context, ENABLE, false)
    }
    /**
     * Defaults to true, so a fresh install reads as first open until the flag is stored as false.
     */
    fun isFirstOpen(context: Context):Boolean = getBoolean(context, Constant.FIRST_OPEN, true)
    fun setEnable(context:Context, value:Boolean){
        setBoolean(context,ENABLE,value)
    }
    fun getMute(context:Context):Boolean{
        return getBoolean(context, MUTE, false)
    }
    fun setMute(context:Context, value:Boolean){
        setBoolean(context,MUTE,value)
    }
    /**
     * Prefixes the caller's simple class name; the overload taking a String tag uses the "-:"
     * separator instead.
     */
    fun log(c: Any, content: String) {
        Log.d(TAG, c.javaClass.simpleName + " :- " + content)
    }
    fun log(tag: String, content: String) {
        Log.d(TAG, "$tag -: $content")
    }
    fun canWrite(context: Context):Boolean{
        // Below Android M there is no write-settings grant to check, so the result is true there.
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.M|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(context)
    }
    /**
     * Values are minutes since midnight: the default 600 is 10:00 and the end default 660 is
     * 11:00.
     */
    fun getTimeStart(context: Context):Int{
        return getInt(context,Constant.PREF_START_TIME,600)
    }
    fun getTimeEnd(context: Context):Int{
        return getInt(context,Constant.PREF_END_TIME,660)
    }
    /**
     * Splits both stored values into hour and minute and compares them with the current hour and
     * minute of the device clock.
     */
    fun isOnSchedule(context: Context):Boolean{
        val rightNow = Calendar.getInstance()
        val currentMinute: Int = rightNow.get(Calendar.MINUTE)
        val currentHour: Int = rightNow.get(Calendar.HOUR_OF_DAY)
        val minuteStart : Int = getTimeStart(context)
        val minuteEnd : Int = getTimeEnd(context)

        val hourStart: Int = minuteStart/60
        val fromMinute: Int = minuteStart%60
        val hourEnd: Int = minuteEnd/60
        val toMinute: Int = minuteEnd%60
        // A start earlier than the end means a window inside one day, and the current time must
        // lie after the start and before the end. With the defaults, at 10:30 the start check
        // passes on minutes (0 < 30) and the end check passes on hours (11 > 10).
        if( hourStart < hourEnd || (hourStart == hourEnd && fromMinute < toMinute)){
            if( (hourStart < currentHour || (hourStart == currentHour && fromMinute < currentMinute)) && (hourEnd > currentHour || (hourEnd == currentHour && toMinute > currentMinute)))
                return true
        }
        // Schedule spans midnight
        else if( (hourStart < currentHour || (hourStart == currentHour && fromMinute < currentMinute)) || (hourEnd > currentHour || (hourEnd == currentHour && toMinute > currentMinute)))
            return true
        return false
    }

    fun vibrate(mContext: Context) {
        val v = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The VibrationEffect form needs API 26; both branches vibrate for 30 ms.
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            //deprecated in API 26
            v.vibrate(30)
        }
    }

    fun log(content: String) {
        Log.d(TAG, content)
    }

    fun logI(c: Any, content: String) {
        Log.i(TAG, c.javaClass.simpleName + " :- " + content)
    }

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    /**
     * Checks the usage-stats app op for this app's own uid. Only MODE_ALLOWED counts, so a default
     * or ignored mode reads as false.
     */
    fun hasUsagePermission(context: Context): Boolean {
        return (context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .checkOpNoThrow(
                "android:get_usage_stats",
                Process.myUid(), context.packageName
            ) == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Opens the system list where the user grants usage access; the caller has to check
     * hasUsagePermission again afterwards.
     */
    fun viewUsagePermission(context: Context) {
        context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }

    /**
     * apply writes asynchronously, so a getInt right after still sees the new value from memory,
     * but the value may not yet be on disk.
     */
    fun setInt(context: Context, name: String, value: Int) {
        val settings = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putInt(name, value)
        editor.apply()
    }

    fun setBoolean(context: Context, name: String, value: Boolean) {
        val settings = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean(name, value)
        editor.apply()
    }

    fun getBoolean(context: Context, name: String, defaultValue: Boolean): Boolean {
        val settings = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return settings.getBoolean(name, defaultValue)
    }

    fun setData(context: Context, name: String, value: String) {
        val settings = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(name, value)
        editor.apply()
    }

    fun getInt(context: Context, name: String, defaultValue: Int): Int {
        val settings = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return settings.getInt(name, defaultValue)
    }

    /**
     * The default is returned when the key is absent.
     */
    fun getData(context: Context, name: String, defaultValue: String): String? {
        val settings = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return settings.getString(name, defaultValue)
    }

    /**
     * The package URI opens this app's own details page instead of the general app list.
     */
    fun viewAppInfo(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:" + context.packageName)
        context.startActivity(intent)
    }

    /**
     * Any lookup failure, such as an uninstalled package, is swallowed and gives null.
     */
    fun getAppIcon(context: Context, packageName: String): Drawable? {
        try {
            return context.packageManager.getApplicationIcon(packageName)
        } catch (e: Exception) {

        }
        return null
    }

    /**
     * GET_META_DATA is passed only to load the ApplicationInfo that the label lookup needs. On any
     * failure the result is an empty label rather than null, unlike getAppIcon.
     */
    fun getAppLabel(context: Context, packageName: String): String? {
        try {

            return context.packageManager
                    .getApplicationLabel(
                            context.packageManager.getApplicationInfo(
                                    packageName,
                                    PackageManager.GET_META_DATA
                            )
                    ).toString()
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * A null context is ignored. The intent carries only the action, so receivers match on action
     * alone.
     */
    fun sendBroadcast(context: Context?, action: String) {
        if (context != null) {
            context.sendBroadcast(
                Intent(action)
            )
        }
    }

    /**
     * Only the normal ringer mode counts, so vibrate and silent both give false.
     */
    fun isSoundMode(context: Context): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.ringerMode == AudioManager.RINGER_MODE_NORMAL
    }

    /**
     * The secure setting holds enabled listeners as flattened component names joined by colons. A
     * listener counts if its package matches this app, whatever its class.
     */
    fun isNotificationServiceEnabled(context: Context): Boolean {
        val pkgName = context.packageName
        val flat: String? = Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners"
        )
        if (!TextUtils.isEmpty(flat)) {
            val names = flat!!.split(":").toTypedArray()
            for (i in names.indices) {
                val cn = ComponentName.unflattenFromString(names[i])
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.packageName)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Resolves the default launcher for a HOME intent. Any failure, including a null resolve
     * result, gives false.
     */
    fun isHomeScreen( context : Context, packageName : String) : Boolean {
        return try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            val activity =  context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            activity!!.activityInfo.packageName == packageName
        }
        catch (ex : Exception)
        {
            false
        }
    }

    /**
     * NEW_TASK lets a non-activity context start the uninstall screen; failures to start it are
     * swallowed.
     */
    fun uninstall(context: Context) {
        try {
            val packageURI: Uri =
                Uri.parse("package:" + context.applicationContext.packageName)
            val uninstallIntent =
                Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI)
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(uninstallIntent)
        } catch (e:Exception){
        }
    }
    /**
     * Unlike isHomeScreen, this has no catch, so the !! throws if no HOME activity resolves.
     */
    fun getHomePackage(context: Context):String{
        val packageManager = context.getPackageManager()
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        val info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return info!!.activityInfo.packageName
    }
    /**
     * Same lookup as getHomePackage and isHomeScreen, but a failed resolve throws here instead of
     * returning false.
     */
    fun isHomePackage(context: Context,pkg:String):Boolean{
        val packageManager = context.getPackageManager()
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        val info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return info!!.activityInfo.packageName == pkg
    }

    fun canDrawOverlays(context : Context): Boolean {
      // Overlay permission is granted at install below Android M, so only newer versions are
      // asked.
      return  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.canDrawOverlays(context) else true
    }

    fun sendEmail(context: Context) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        // A mailto data URI limits the chooser to apps that handle that scheme.
        emailIntent.data = Uri.parse("mailto:") // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."))
        }catch (e:Exception){

        }
    }
    fun viewDevPage(context: Context){
        try {
             context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")))

        }catch (e:Exception){

        }
    }
    fun viewPrivacy (context: Context){
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.freeprivacypolicy.com/privacy/view/PRIVACY_POLICY_ID")))
        }catch (e:Exception){

        }
    }

    /**
     * With a null context nothing is started. Only ActivityNotFoundException is caught, for
     * devices without a store app.
     */
    fun viewMarket(context: Context?) {
        val uri = Uri.parse(
            "market://details?id=" + context?.packageName
        )
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
        }
    }
    fun share(context: Context?) {
        if (context != null) {
            val shareBody = context.getString(R.string.app_name)
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"

            val appPackageName =
                "com.arainyday.pubgmode.gamemode" // package name
            // The shared text is a store link built from appPackageName; the subject is the
            // app_name string.
            val sAux = """https://play.google.com/store/apps/details?id=$appPackageName"""
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sAux)
            context.startActivity(
                Intent.createChooser(
                    sharingIntent,
                    "Share via..."
                )
            )
        }
    }

    /**
     * True both during a call and while the phone is ringing.
     */
    fun isIncomingCall(context: Context):Boolean{
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audio.mode == AudioManager.MODE_IN_CALL||audio.mode == AudioManager.MODE_RINGTONE
    }

    fun  getTimeOfDayFromTimestamp(timestamp:Long) : String{
        return try{
            // The timestamp is in milliseconds and is formatted as 24-hour HH:mm in the device
            // time zone; the trim drops leading and trailing characters at or below a space.
            DateFormat.format("HH:mm", Date(timestamp)).toString().trim { it <= ' ' }
        }catch (ex:Exception){
            ""
        }
    }

    fun enableFingerprint(context: Context, value:Boolean) : Unit = setBoolean(context, Constant.ENABLE_FINGERPRINT, value)
    fun enablePattern(context: Context, value:Boolean) : Unit = setBoolean(context, Constant.ENABLE_PATTERN, value)
    fun isFingerprintEnable (context: Context): Boolean = getBoolean(context, Constant.ENABLE_FINGERPRINT, false)
    fun isPatternEnable (context: Context): Boolean = getBoolean(context, Constant.ENABLE_PATTERN, false)
    fun setPattern(context: Context, value:String) : Unit = setData(context, Constant.PATTERN, value)
    /**
     * The !! holds because the default is returned when no pattern is stored.
     */
    fun getPattern(context: Context) : String = getData(context, Constant.PATTERN, "")!!
    /**
     * Extra time is kept per package under two keys: an amount and the day-start it belongs to. A
     * first call on a day stores 15, a second stores 30, and a call on a later day resets it to
     * 15. The default for the date equals today, so the first call ever adds 15 to the stored 0.
     */
    fun addExtraTime(context: Context, pkg: String){
        val todayStart = AppUtil.getTodayStart().toString()
        val lastDate = getData(context, pkg + Constant.LIMIT_EXTRAS_DATE, todayStart)
        if(lastDate == todayStart){
            val extraTime =  getInt(context, pkg + Constant.LIMIT_EXTRAS_TIME, 0)
            setInt(context, pkg  + Constant.LIMIT_EXTRAS_TIME, extraTime + 15)
        } else {
            setInt(context, pkg  + Constant.LIMIT_EXTRAS_TIME, 15)
        }
        // Written after the amount, so the date always marks the day the amount was counted for.
        setData(context, pkg + Constant.LIMIT_EXTRAS_DATE, todayStart)
    }

    /**
     * Returns the stored amount only if it was recorded for today's start; an older date gives 0
     * without clearing the keys.
     */
    fun getExtraTime(context: Context, pkg: String): Int {
        if(AppUtil.getTodayStart().toString() == getData(context, pkg + Constant.LIMIT_EXTRAS_DATE, "")){
            return getInt(context, pkg + Constant.LIMIT_EXTRAS_TIME, 0)
        }
        return 0
    }
    /**
     * Only an active Wi-Fi or mobile network counts. Other network types, or no active network,
     * give false, and the network is not checked for actual reachability.
     */
    fun isConnectInternet(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
                return true
            } else if (activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                return true
            }
        }
        return false
    }

}
