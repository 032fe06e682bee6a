package com.example.ui.viewmodel

import com.example.data.model.DriveFolder
import com.example.data.model.UiState

/** Marks folders whose "folder_<id>" key is in [favs] and returns them sorted. */
internal fun mapFoldersState(
   list: List<DriveFolder>,
   favs: Set<String>,
): UiState<List<DriveFolder>> {
    val mapped = list.map { it.copy(isStarred = "folder_" + it.id in favs) }
    // Favorites come first; within each group, newer createdAt values come first, then newer
    // updatedAt values.
    val sorted = mapped.sortedWith(
        FoldersThenByUpdatedComparator(StarredDescendingComparator().thenByDescending { it.createdAt }),
    )
    return UiState.Success(sorted)
}
