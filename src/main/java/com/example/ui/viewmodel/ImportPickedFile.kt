package com.example.ui.viewmodel

import com.example.data.model.DriveFileType
import com.example.util.FileStorageHelper
import com.example.util.PickedVaultFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GlassDriveViewModel.importPickedFile(picked: PickedVaultFile, targetFolderId: String) {
    // Only images upload inline; other types must be added as links.
    require(picked.fileType == DriveFileType.IMAGE) { "استخدم إضافة رابط للمستندات" }
    // Reading and compressing the file run on the IO dispatcher.
    val payload = withContext(Dispatchers.IO) {
        FileStorageHelper.readFilePayloadBase64ForUpload(picked.localFilePath, compressImagesIfApplicable = true)
    }
    // A blank payload means preparation failed, so no file is created.
    require(payload.isNotBlank()) { "تعذر تجهيز الصورة، جرّب صورة أصغر" }
    repository.createFile(
        folderId = targetFolderId,
        name = picked.displayName,
        type = picked.fileType,
        mimeType = picked.mimeType,
        sizeBytes = picked.sizeBytes,
        localFilePath = picked.localFilePath,
        thumbnail = picked.thumbnailBase64,
        fileBase64 = payload
    )
}
