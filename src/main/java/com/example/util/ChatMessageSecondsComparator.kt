package com.example.util

import com.example.data.model.ChatMessage

class ChatMessageSecondsComparator<T> : Comparator<T> {
    // Messages without a creation time sort after all timestamped ones
    override fun compare(a: T, b: T): Int {
        // Both arguments are cast to ChatMessage, so any other element type throws
        // ClassCastException.
        return compareValues(
            (a as ChatMessage).createdAt?.seconds ?: Long.MAX_VALUE,
            (b as ChatMessage).createdAt?.seconds ?: Long.MAX_VALUE
        )
    }
}
