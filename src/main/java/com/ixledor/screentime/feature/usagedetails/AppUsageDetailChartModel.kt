/*
 * Holds a mutable pair of an integer count and a long time value.
 */
package com.ixledor.screentime.feature.usagedetails

data class AppUsageDetailChartModel(
        var count: Int,
        var time: Long
)
