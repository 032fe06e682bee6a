package com.example.ui.chat

/**
 * Content-type lambda that ignores its argument and always returns null.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
