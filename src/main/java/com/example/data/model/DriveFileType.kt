/*
 * Lists drive file kinds by stored key; unknown keys fall back to DOCUMENT, matching DriveFile's
 * default.
 */
package com.example.data.model

enum class DriveFileType(val key: String) {
    IMAGE("image"),
    PDF("pdf"),
    DOCUMENT("document"),
    LINK("link"),
    NOTE("note");

    companion object {
        fun fromKey(key: String): DriveFileType =
            values().firstOrNull { it.key == key } ?: DOCUMENT
    }
}
