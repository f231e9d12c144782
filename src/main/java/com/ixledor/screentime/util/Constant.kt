/*
 * Holds the fixed strings and numbers the app shares: fragment tags, preference and extras keys,
 * product ids and pattern-entry steps. Each const string is copied into the code that uses it, so
 * editing one changes which saved setting, tag or extra it names. GAMEMODE and IS_BLOCK_ALL are
 * read as boolean settings.
 */
package com.ixledor.screentime.util

import android.os.Build
import androidx.annotation.RequiresApi

object Constant {
    const val PREMIUM = "PREMIUM_VERSION"

    const val HOME_TAG = "HOME_TAG_ROOT"
    const val DETAILS_TAG = "DETAILS_TAG"
    const val ABOUT_TAG = "ABOUT_TAG"
    const val SECURITY_TAG = "SECURITY_TAG"
    const val CHANGE_PATTERN_TAG = "CHANGE_PATTERN_TAG"
    const val LICENSE_KEY = "YOUR_LICENSE_KEY"
    const val NOTIFICATION_TAG = "NOTIFICATION_TAG"
    const val NOTIFICATON_DETAIL_TAG = "NOTIFICATON_DETAIL_TAG"
    const val UNLOCKS_TAG = "UNLOCKS_TAG"
    const val APP_LIMITS_TAG = "APP_LIMITS_TAG"
    const val LOCK_TAG = "LOCK_TAG_ROOT"
    const val DOWNTIME_TAG = "DOWNTIME_TAG"
    const val APP_USAGE_DETAIL_TAG = "APP_USAGE_DETAIL_TAG"
    const val ACTION_SETTINGS = "com.ixledor.screentime.settings"

    const val PRODUCT_ID_0 = "money_pack_3"
    const val PRODUCT_ID_1 = "money_pack_2"
    const val PRODUCT_ID_2 = "money_pack_1"

    /**
     * Steps of pattern entry are numbered 0 for a new pattern, 1 for repeating it and 2 for
     * confirming it. The three values must stay distinct so that one step is never taken for
     * another.
     */
    const val CONFIRM = 2
    const val NEW_PATTERN = 0
    const val NEW_PATTERN_AGAIN = 1
    const val PASS_FRAGMENT_CONTENT = "PASS_FRAGMENT_CONTENT"
    const val PASS_FRAGMENT_PACKAGE = "PASS_FRAGMENT_PACKAGE"
    const val PASS_FRAGMENT_INTERVAL = "PASS_FRAGMENT_INTERVAL"
    const val PASS_FRAGMENT_PATTERN_FROM = "PASS_FRAGMENT_PATTERN_FROM"
    const val PASS_FRAGMENT_PATTERN_ENABLE = "PASS_FRAGMENT_PATTERN_ENABLE"

    const val PASS_DATA_ENABLE_PATTERN = "pass_data_enable_pattern"

    const val PATTERN = "pattern"
    const val ENABLE_PATTERN = "enable_pattern"
    const val ENABLE_FINGERPRINT = "enable_fingerprint"

    const val IGNORE_HOME_SCREEN = "IGNORE_HOME_SCREEN"
    const val HIDE_UNINSTALL_APP = "HIDE_UNINSTALL_APP"
    const val APPMODE = "APPMODE"
    const val DATA_ACCESS = "DATA_ACCESS"
    const val GAMEMODE = "GAMEMODE"
    const val FIRST_OPEN = "FIRST_OPEN"
    const val REVIEW_ASK = "ASK_REVIEW"
    const val REVIEW_COUNT_OPEN = "COUNT_OPEN"
    /**
     * Unlike the entries around it, this is a count, 5, not a key string.
     */
    const val REVIEW_MAX_OPEN = 5

    const val PREF_LIST_SORT_USAGE = "PREF_LIST_SORT_USAGE"
    const val PREF_LIST_SORT_NOTI = "PREF_LIST_SORT_NOTI"
    const val PREF_LIST_SORT_LOCK = "PREF_LIST_SORT_LOCK"

    const val NUMBER_FAIL = "NUMBER_FAIL"
    const val NUMBER_FAIL_CONFIRM = "NUMBER_FAIL_CONFIRM"
    const val IS_BLOCK_ALL = "IS_BLOCK_ALL"

    const val LIMIT_EXTRAS_PACKAGE = "l"
    const val LIMIT_EXTRAS_TIME = "ET"
    const val LIMIT_EXTRAS_DATE = "LD"
    const val PREF_USAGE_INTERVAL = "PREF_USAGE_INTERVAL"
    const val SCREEN_TIME = "SCREEN_TIME"
    const val PREF_NOTIFICATION_INTERVAL = "PREF_NOTIFICATION_INTERVAL"
    const val PREF_START_TIME = "PREF_START_TIME"
    const val PREF_END_TIME = "PREF_END_TIME"

    @RequiresApi(Build.VERSION_CODES.N)
    val POLICY_NONE = 0

    @RequiresApi(Build.VERSION_CODES.N)
    var POLICY_REJECT_METERED_BACKGROUND = 1
        private set

    @RequiresApi(Build.VERSION_CODES.N)
    var NETWORK_POLICY_SERVICE = "netpolicy"
        private set
}
