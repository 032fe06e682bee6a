package com.example.data.repository

import com.example.data.model.ChatMessage
import kotlin.comparisons.compareValues

class ThenByIdComparator(
    private val primary: Comparator<ChatMessage>
) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        val t = primary.compare(a, b)
        // Ids break ties left by primary, giving a deterministic order whenever ids differ.
        return if (t != 0) t else compareValues(a.id, b.id)
    }
}
