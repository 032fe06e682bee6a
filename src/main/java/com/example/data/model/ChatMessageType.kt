/*
 * Maps stored string keys to chat message kinds, treating any unrecognized key as TEXT.
 */
package com.example.data.model

enum class ChatMessageType(val key: String) {
    TEXT("text"),
    IMAGE("image"),
    FILE("file");

    companion object {
        fun fromKey(key: String): ChatMessageType {
            return values().firstOrNull { it.key == key } ?: TEXT
        }
    }
}
