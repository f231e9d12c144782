/*
 * Plain data holder for one notification's app, usage and text fields.
 */
package com.ixledor.screentime.feature.notification

data class NotificationModel(
    var id: Int,
    var packageId: String,
    var name: String,
    var last_use: Long,
    var times: Int,
    var title: String,
    var content: String
)
