/*
 * Saves a trimmed http or https URL as a zero-byte LINK file in the given folder.
 */
package com.example.ui.viewmodel

import android.net.Uri
import com.example.data.model.DriveFileType

suspend fun GlassDriveViewModel.createSourceLinkAction(folderId: String, title: String, url: String) {
    val uri = Uri.parse(url.trim())
    val isValid = uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank()
    // On failure require throws IllegalArgumentException before anything is saved; "example.com"
    // fails, having no scheme.
    require(isValid) { "أدخل رابطاً صحيحاً" }
    repository.createFile(
        folderId = folderId,
        name = title,
        fileType = DriveFileType.LINK,
        mimeType = "text/uri-list",
        sizeBytes = 0L,
        localUri = "",
        remoteUrl = url.trim()
    )
}
