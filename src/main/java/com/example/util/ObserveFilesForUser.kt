/*
 * Collects one user's file stream and posts a banner and system notification for each file whose
 * id the helper returns for the snapshot keyed by "files_" plus the uid. Stream errors are logged
 * and replaced by an empty list. The call suspends until the flow completes.
 */
package com.example.util

import android.util.Log
import kotlinx.coroutines.flow.catch

internal suspend fun EduProNotificationService.observeFilesForUser(uid: String) {
    repository.observeFiles(uid)
        .catch { e ->
            Log.w("EduProNotifService", "Service observeFiles error: ${e.message}")
            emit(emptyList())
        }
        .collect { files ->
            val newItems = AppNotificationHelper.processStudyItemsSnapshot(applicationContext, "files_$uid", files.map { it.id }).toSet()
            val filtered = files.filter { newItems.contains(it.id) }
            filtered.forEach { file ->
                val typeStr = when {
                    file.isVideoFile -> "فيديو"
                    file.isImageFile -> "صورة"
                    else -> "ملف"
                }
                AppNotificationHelper.emitBannerAndSystemNotification(
                    applicationContext,
                    AppNotificationEvent.NewStudyContent(
                        file.id,
                        "محتوى دراسي جديد • $typeStr",
                        "تم نشر $typeStr جديد في الدرايف متاح للعرض والتحميل"
                    )
                )
            }
        }
}
