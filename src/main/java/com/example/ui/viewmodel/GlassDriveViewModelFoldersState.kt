package com.example.ui.viewmodel

import com.example.data.model.DriveFolder
import com.example.data.model.UiState

/** Marks folders whose "folder_<id>" key is in [favs] and returns them sorted. */
internal fun foldersState(
   list: List<DriveFolder>,
   favs: Set<String>,
): UiState<List<DriveFolder>> {
    val mapped = list.map { it.copy(isFavorite = "folder_" + it.id in favs) }
    // Favorites come first; within each group, newer createdAt values come first.
    val sorted = mapped.sortedWith(
        compareByDescending<DriveFolder> { it.isFavorite }
            .thenByDescending { it.createdAt },
    )
    return UiState.Success(sorted)
}
