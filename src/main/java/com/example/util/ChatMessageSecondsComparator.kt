package com.example.util

import com.example.data.model.ChatMessage

class ChatMessageSecondsComparator : Comparator<ChatMessage> {
    // Messages without a creation time sort after all timestamped ones
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        return compareValues(
            a.createdAt?.seconds ?: Long.MAX_VALUE,
            b.createdAt?.seconds ?: Long.MAX_VALUE
        )
    }
}
