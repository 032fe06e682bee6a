package com.example.util

import com.example.data.model.ChatMessage

/**
 * Comparing ids last gives messages with identical timestamps a repeatable order.
 */
class ChatMessageIdTiebreakComparator<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues((a as ChatMessage).id, (b as ChatMessage).id)
    }
}
