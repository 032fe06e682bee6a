/*
 * Describes one drive file record; every field has a default, so an empty record sits in the root
 * folder as a generic document.
 */
package com.example.data.model

data class DriveFile(
    val id: String = "",
    val userId: String = "",
    val folderId: String = DriveFolder.ROOT_FOLDER_ID,
    val name: String = "",
    val fileType: String = DriveFileType.DOCUMENT.key,
    val mimeType: String = "application/octet-stream",
    val sizeBytes: Long = 0,
    val localUri: String = "",
    val r2ObjectKey: String = "",
    val remoteUrl: String = "",
    val thumbnailBase64: String = "",
    val noteContent: String = "",
    val isStarred: Boolean = false,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
) {
    val isVideoFile: Boolean get() = isVideoMedia(mimeType, name)

    /**
     * An IMAGE type key counts only when the file is not a video, while isImageMedia can still
     * return true on its own.
     */
    val isImageFile: Boolean
        get() = (fileType == DriveFileType.IMAGE.key && !isVideoFile) || isImageMedia(mimeType, name)
}
