/*
 * Holds the six emoji treated as supported message reactions.
 */
package com.example.data.model

object MessageReactions {
    val SUPPORTED = listOf("👍", "\u2764\uFE0F", "😂", "😮", "😢", "🔥")
}
