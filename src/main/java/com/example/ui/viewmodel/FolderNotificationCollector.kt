/*
 * Watches folder list snapshots and raises a new-study-content notification for each folder id not
 * seen before. The first snapshot only fills the known-id set, so folders that already exist are
 * never announced. The caller owns the flag and the id set and must keep both across emissions.
 */
package com.example.ui.viewmodel

import com.example.data.model.DriveFolder
import com.example.util.AppNotificationEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class FolderNotificationCollector(
    private val isInitialFoldersSnapshot: Ref.BooleanRef,
    private val knownFolderIds: MutableSet<String>,
    private val viewModel: GlassDriveViewModel
) : FlowCollector<List<DriveFolder>> {
    override suspend fun emit(value: List<DriveFolder>) {
        if (isInitialFoldersSnapshot.element) {
            // The first snapshot only records the existing folders without notifying
            value.forEach { knownFolderIds.add(it.id) }
            isInitialFoldersSnapshot.element = false
        } else {
            value.forEach { folder ->
                if (knownFolderIds.add(folder.id)) {
                    viewModel._notificationEvents.tryEmit(
                        AppNotificationEvent.NewStudyContent(
                            itemId = folder.id,
                            title = "مجلد دراسي جديد: ${folder.name}",
                            subtitle = "تم إضافة قسم (${folder.subjectTag}) في الدرايف"
                        )
                    )
                }
            }
        }
    }
}
