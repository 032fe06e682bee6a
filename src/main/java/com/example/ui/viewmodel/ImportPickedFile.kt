/*
 * Uploads a picked image into a folder. It reads the local file as a Base64 payload on the IO
 * dispatcher, checks the payload, then creates the file record through the repository using the
 * picked metadata.
 */
package com.example.ui.viewmodel

import com.example.data.model.DriveFileType
import com.example.util.FileStorageHelper
import com.example.util.PickedVaultFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GlassDriveViewModel.importPickedFile(picked: PickedVaultFile, targetFolderId: String) {
    // A non-image pick throws IllegalArgumentException here, before any file is read.
    require(picked.fileType == DriveFileType.IMAGE) { "استخدم إضافة رابط للمستندات" }
    val payload = withContext(Dispatchers.IO) {
        FileStorageHelper.readFilePayloadBase64ForUpload(picked.localFilePath, isImage = true)
    }
    // A blank payload means the image could not be prepared, and failing here stops an empty
    // upload.
    require(payload.isNotBlank()) { "تعذر تجهيز الصورة، جرّب صورة أصغر" }
    repository.createFile(
        folderId = targetFolderId,
        name = picked.displayName,
        fileType = picked.fileType,
        mimeType = picked.mimeType,
        sizeBytes = picked.sizeBytes,
        localUri = picked.localFilePath,
        thumbnailBase64 = picked.thumbnailBase64,
        payloadBase64 = payload
    )
}
