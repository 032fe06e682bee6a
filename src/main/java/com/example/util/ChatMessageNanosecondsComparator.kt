package com.example.util

import com.example.data.model.ChatMessage

class ChatMessageNanosecondsComparator(
    private val previousComparator: Comparator<ChatMessage>
) : Comparator<ChatMessage> {
    // Breaks ties of the previous comparator by the sub-second part of the creation time
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(
            a.createdAt?.nanoseconds ?: Int.MAX_VALUE,
            b.createdAt?.nanoseconds ?: Int.MAX_VALUE
        )
    }
}
