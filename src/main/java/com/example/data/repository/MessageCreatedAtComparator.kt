package com.example.data.repository

import com.example.data.model.ChatMessage
import com.example.data.model.Timestamp
import kotlin.comparisons.compareValues

/**
 * Sorts earliest createdAt first. Equal times return 0, so wrap this in ThenByIdComparator for a
 * fixed order.
 */
class MessageCreatedAtComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        // Messages without a creation time sort as a default Timestamp
        val ta = a.createdAt ?: Timestamp()
        val tb = b.createdAt ?: Timestamp()
        return compareValues(ta, tb)
    }
}
