package com.example.ui.chat

import android.content.Context
import android.widget.Toast
import com.example.data.model.ChatMessage
import com.example.util.FileStorageHelper
import java.io.File

/** تحميل المرفق مع تتبع التقدم ثم فتحه تلقائياً عند النجاح */
internal suspend fun triggerAttachmentDownload(
    context: Context,
    message: ChatMessage,
    openSavedAttachment: (File) -> Unit,
    downloadProgress: androidx.compose.runtime.MutableState<Float>,
    isDownloadingAttachment: androidx.compose.runtime.MutableState<Boolean>,
    downloadedChatFile: androidx.compose.runtime.MutableState<File?>,
) {
    // Reported progress is clamped to 0.05..1, so an early 0.01 shows as 0.05.
    // The helper throws when no source is available; that counts as a null result.
    val savedFile = runCatching {
        FileStorageHelper.downloadChatAttachmentWithProgress(
            context = context,
            messageId = message.id,
            attachmentName = message.attachmentName,
            attachmentMime = message.attachmentMime,
            attachmentLocalUri = message.attachmentLocalUri,
            r2ObjectKey = message.r2ObjectKey,
            remoteUrl = message.remoteUrl,
            thumbnailBase64 = message.thumbnailBase64,
            expectedSizeBytes = message.attachmentSizeBytes,
            onProgress = { prog ->
                downloadProgress.value = prog.coerceIn(0.05f, 1f)
            },
        )
    }.getOrNull()
    // Cleared before branching, so both success and failure end the downloading state.
    isDownloadingAttachment.value = false
    // A null result or a file missing on disk both count as failure.
    if (savedFile != null && savedFile.exists()) {
        downloadedChatFile.value = savedFile
        // Forces full progress even if the last callback reported less.
        downloadProgress.value = 1f
        openSavedAttachment(savedFile)
    } else {
        downloadProgress.value = 0f
        Toast.makeText(
            context,
            "تعذر تحميل الملف حالياً، تحقق من الاتصال بالإنترنت",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
