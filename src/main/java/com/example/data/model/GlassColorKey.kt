/*
 * Names colors by stored key with Arabic labels; fromKey turns unknown keys into SAPPHIRE, the
 * DriveFolder default.
 */
package com.example.data.model

enum class GlassColorKey(val key: String, val labelAr: String) {
    SAPPHIRE("sapphire", "أزرق سماوي"),
    CYAN("cyan", "فيروزي"),
    VIOLET("violet", "بنفسجي"),
    EMERALD("emerald", "أخضر"),
    AMBER("amber", "كهرماني"),
    ROSE("rose", "وردي");

    companion object {
        fun fromKey(key: String): GlassColorKey =
            values().firstOrNull { it.key == key } ?: SAPPHIRE
    }
}
