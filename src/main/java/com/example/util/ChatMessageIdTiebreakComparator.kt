/*
 * Orders chat messages by a wrapped comparator and, only when that comparator returns zero, by
 * message id, so tied messages get a deterministic order.
 */
package com.example.util

import com.example.data.model.ChatMessage

class ChatMessageIdTiebreakComparator(
    private val previousComparator: Comparator<ChatMessage>
) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(a.id, b.id)
    }
}
