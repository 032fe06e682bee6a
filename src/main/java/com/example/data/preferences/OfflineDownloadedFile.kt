package com.example.data.preferences

/** Represents a file that has been downloaded for offline use. */
data class OfflineDownloadedFile(
    val fileId: String,
    val name: String,
    val fileType: String,
    val mimeType: String,
    val sizeBytes: Long,
    val localPath: String,
    val noteContent: String = "",
    val downloadedAtMillis: Long = System.currentTimeMillis(),
)
