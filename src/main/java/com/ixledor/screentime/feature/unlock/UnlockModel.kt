/*
 * Carries one detected unlock's event timestamp in milliseconds, later sorted and bucketed by
 * hour.
 */
package com.ixledor.screentime.feature.unlock

data class UnlockModel(var time: Long)
