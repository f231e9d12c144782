/*
 * Holds a mutable package id, two text fields and a double bar value.
 */
package com.ixledor.screentime.feature.usagedetails

data class AppUsageModel(
        var packageId: String,
        var last_use: String,
        var time_use: String,
        var time_use_bar: Double
)
