package com.ixledor.screentime.util

/**
 * The intervals of R.array.duration, in the same order as its entries.
 */
enum class SortEnum {
    TODAY, YESTERDAY;

    companion object {
        fun getSortEnum(position: Int): SortEnum = values()[position]
    }
}
