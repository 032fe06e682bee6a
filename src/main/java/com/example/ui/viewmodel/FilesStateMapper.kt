/*
 * Wraps a file list as a success state, marking each file starred when its prefixed id is among
 * the favorites and putting the newest first.
 */
package com.example.ui.viewmodel

import com.example.data.model.DriveFile
import com.example.data.model.Timestamp
import com.example.data.model.UiState

internal class FilesStateMapper() {
    // Favorite keys for files carry a "file_" prefix.
    operator fun invoke(list: List<DriveFile>, favs: Set<String>): UiState<List<DriveFile>> {
        return UiState.Success(list.map { it.copy(isStarred = "file_${it.id}" in favs) }.sortedByDescending { it.updatedAt ?: it.createdAt ?: Timestamp(0, 0) })
    }
}
