/*
 * Mutable holder pairing an app's package and label with an isAllow flag.
 */
package com.ixledor.screentime.feature.extras

data class AppDowntimeModel(var packageName: String, var label: String, var isAllow: Boolean)
