/*
 * Raises a new-study-content notification for each drive file whose id has not been seen before.
 * The shared flag and id set persist across emissions. The first list only seeds the set. Later
 * lists notify once per id, because adding a known id to the set returns false.
 */
package com.example.ui.viewmodel

import com.example.data.model.DriveFile
import com.example.util.AppNotificationEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class NewFileNotifier(
    private val isInitialFilesSnapshot: Ref.BooleanRef,
    private val knownFileIds: MutableSet<String>,
    private val model: GlassDriveViewModel
) : FlowCollector<List<DriveFile>> {
    override suspend fun emit(value: List<DriveFile>) {
        if (isInitialFilesSnapshot.element) {
            value.forEach { knownFileIds.add(it.id) }
            isInitialFilesSnapshot.element = false
            return
        }
        value.forEach { file ->
            if (knownFileIds.add(file.id)) {
                val typeLabel = if (file.isVideoFile) "فيديو" else if (file.isImageFile) "صورة" else "ملف"
                model._notificationEvents.tryEmit(AppNotificationEvent.NewStudyContent(
                    file.id,
                    "محتوى دراسي جديد • $typeLabel",
                    "تم نشر $typeLabel جديد في الدرايف متاح للعرض والتحميل"
                ))
            }
        }
    }
}
