/*
 * Holds a mutable record of a package id and two long time values.
 */
package com.ixledor.screentime.feature.usagedetails

data class AppUsageDetailModel(
        var packageId: String,
        var time_date: Long,
        var time_usage: Long
)
