/*
 * Room row for one captured notification, holding its package, title, text and time.
 */
package com.ixledor.screentime.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notifications")
class NotificationItem(
    @field:ColumnInfo(name = "packageName") var packageName: String,
    @field:ColumnInfo(name = "title") var title: String, @field:ColumnInfo(name = "text") var text: String, @field:ColumnInfo(name = "time") var time: Long) {

    /**
     * Starting at 0 lets Room assign a fresh key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
