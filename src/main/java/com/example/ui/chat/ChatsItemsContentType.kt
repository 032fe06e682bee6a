/*
 * Maps an index to contentType applied to the item there; out-of-range indexes throw.
 */
package com.example.ui.chat

class ChatsItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
