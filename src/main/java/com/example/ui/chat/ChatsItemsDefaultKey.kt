package com.example.ui.chat

/**
 * Ignores its argument and always returns null, whatever item it gets.
 */
object ChatsItemsDefaultKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
