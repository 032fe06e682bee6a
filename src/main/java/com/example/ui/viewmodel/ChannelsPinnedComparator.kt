package com.example.ui.viewmodel

import com.example.data.model.StudyChannel

class ChannelsPinnedComparator<T> : Comparator<T> {
    /**
     * The arguments are swapped so pinned channels sort before unpinned ones.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as StudyChannel).isPinned, (a as StudyChannel).isPinned)
}
