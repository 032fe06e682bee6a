package com.example.ui.viewmodel

import com.example.data.model.StudyChannel
import com.example.data.model.Timestamp

class ChannelsUpdatedAtComparator<T>(private val comparator: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val res = comparator.compare(a, b)
        // On a tie, newest comes first; a missing updatedAt compares as Timestamp(0, 0).
        return if (res != 0) res else compareValues((b as StudyChannel).updatedAt ?: Timestamp(0, 0), (a as StudyChannel).updatedAt ?: Timestamp(0, 0))
    }
}
