/*
 * Saves note text as a NOTE file with a trimmed title; size is the content's UTF-8 byte count, so
 * "é" counts 2.
 */
package com.example.ui.viewmodel

import com.example.data.model.DriveFileType

suspend fun GlassDriveViewModel.createStudyNoteFileAction(folderId: String, title: String, content: String) {
    repository.createFile(
        folderId = folderId,
        name = title.trim(),
        fileType = DriveFileType.NOTE,
        mimeType = "text/plain",
        sizeBytes = content.toByteArray().size.toLong(),
        localUri = "",
        thumbnailBase64 = "",
        noteContent = content
    )
}
