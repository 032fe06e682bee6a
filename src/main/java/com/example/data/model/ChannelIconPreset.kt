/*
 * Lists the channel icon presets, each pairing a stored key with an Arabic label.
 */
package com.example.data.model

enum class ChannelIconPreset(val key: String, val labelAr: String) {
    DEFAULT("", "تلقائي"),
    CAMPAIGN("campaign", "إعلانات"),
    GROUPS("groups", "مجموعة"),
    SCHOOL("school", "دراسة"),
    CODE("code", "برمجة"),
    SCIENCE("science", "علوم"),
    CALCULATE("calculate", "رياضيات"),
    BOOK("menu_book", "مكتبة"),
    STAR("star", "مميز");

    companion object {
        /**
         * Any key without a match, such as "chat", falls back to DEFAULT.
         */
        fun fromKey(key: String): ChannelIconPreset = entries.find { it.key == key } ?: DEFAULT
    }
}
