/*
 * Wraps another comparator and breaks its ties by updatedAt, newest first; a missing updatedAt
 * counts as Timestamp(0, 0).
 */
package com.example.ui.viewmodel

import com.example.data.model.StudyChannel
import com.example.data.model.Timestamp

class ChannelsUpdatedAtComparator(private val comparator: Comparator<StudyChannel>) :
    Comparator<StudyChannel> {
    override fun compare(a: StudyChannel, b: StudyChannel): Int {
        val res = comparator.compare(a, b)
        return if (res != 0) res else compareValues(b.updatedAt ?: Timestamp(0, 0), a.updatedAt ?: Timestamp(0, 0))
    }
}
