/*
 * Collects one user's folder stream and posts a banner and system notification for each folder
 * whose id the helper returns for the snapshot keyed by "folders_" plus the uid. Each notification
 * names the folder and its subject tag.
 */
package com.example.util

import android.util.Log
import kotlinx.coroutines.flow.catch

internal suspend fun EduProNotificationService.observeFoldersForUser(uid: String) {
    repository.observeFolders(uid)
        .catch { e ->
            Log.w("EduProNotifService", "Service observeFolders error: ${e.message}")
        }
        .collect { folders ->
            val newItems = AppNotificationHelper.processStudyItemsSnapshot(
                applicationContext,
                "folders_$uid",
                folders.map { it.id }
            ).toSet()
            val filtered = folders.filter { newItems.contains(it.id) }
            filtered.forEach { folder ->
                AppNotificationHelper.emitBannerAndSystemNotification(
                    applicationContext,
                    AppNotificationEvent.NewStudyContent(
                        folder.id,
                        "مجلد دراسي جديد: ${folder.name}",
                        "تم إضافة قسم (${folder.subjectTag}) في الدرايف"
                    )
                )
            }
        }
}
