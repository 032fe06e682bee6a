/*
 * Describes one drive folder; its defaults place it under the root, in the sapphire color,
 * unstarred.
 */
package com.example.data.model

data class DriveFolder(
    val id: String = "",
    val userId: String = "",
    val name: String = "",
    val parentId: String = ROOT_FOLDER_ID,
    val subjectTag: String = "عام",
    val colorKey: String = GlassColorKey.SAPPHIRE.key,
    val isStarred: Boolean = false,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
) {
    companion object {
        /**
         * Also the default folder of DriveFile.
         */
        const val ROOT_FOLDER_ID = "root"
    }
}
