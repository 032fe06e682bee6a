/*
 * Carries the metadata, local file path and base64 thumbnail of one picked file as a single value.
 */
package com.example.util

import com.example.data.model.DriveFileType

data class PickedVaultFile(
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val fileType: DriveFileType,
    val localFilePath: String,
    val thumbnailBase64: String
)
