package com.example.util

import com.example.data.model.ChatMessage

class ChatMessageNanosecondsComparator<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    // Breaks ties of the previous comparator by the sub-second part of the creation time
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(
            (a as ChatMessage).createdAt?.nanoseconds ?: Int.MAX_VALUE,
            (b as ChatMessage).createdAt?.nanoseconds ?: Int.MAX_VALUE
        )
    }
}
