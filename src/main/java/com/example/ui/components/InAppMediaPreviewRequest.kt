/*
 * Carries one media item to preview, flagged as video or not; optional fields default empty or
 * zero.
 */
package com.example.ui.components

data class InAppMediaPreviewRequest(
    val title: String,
    val isVideo: Boolean,
    val localPath: String = "",
    val remoteUrl: String = "",
    val mimeType: String = "",
    val thumbnailBase64: String = "",
    val sizeBytes: Long = 0L
)
