package com.example.data.model

import java.util.Date

/**
 * A point in time as whole seconds since the epoch plus the nanoseconds within that second.
 */
data class Timestamp(val seconds: Long = 0L, val nanoseconds: Int = 0) : Comparable<Timestamp> {
    fun toDate(): Date = Date(seconds * 1000 + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        compareValuesBy(this, other, { it.seconds }, { it.nanoseconds })

    companion object {
        fun ofMillis(millis: Long): Timestamp =
            Timestamp(Math.floorDiv(millis, 1000L), (Math.floorMod(millis, 1000L) * 1_000_000).toInt())
    }
}
