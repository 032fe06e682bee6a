/*
 * Sorts pinned channels first: swapping a and b makes true precede false.
 */
package com.example.ui.viewmodel

import com.example.data.model.StudyChannel

class ChannelsPinnedComparator : Comparator<StudyChannel> {
    override fun compare(a: StudyChannel, b: StudyChannel): Int = compareValues(b.isPinned, a.isPinned)
}
