package com.example.data.repository

import com.example.data.model.ChatMessage
import kotlin.comparisons.compareValues

class ThenByIdComparator(
    private val thenBy: Comparator<ChatMessage>
) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        val t = thenBy.compare(a, b)
        // Ids break ties left by thenBy, giving a deterministic order whenever ids differ.
        return if (t != 0) t else compareValues(a.id, b.id)
    }
}
