/*
 * Mutable holder pairing an app's package and label with a time value.
 */
package com.ixledor.screentime.feature.extras

data class AppLimitModel(var packageName: String, var label: String, var time: Int)
