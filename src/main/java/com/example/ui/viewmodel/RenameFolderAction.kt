package com.example.ui.viewmodel

import com.example.data.model.GlassColorKey

/** Renames a folder and updates its subject tag and color through the repository. */
internal suspend fun GlassDriveViewModel.renameFolderAction(folderId: String, newName: String, subjectTag: String, key: GlassColorKey) {
    // Name, subject tag and color key go in a single repository call.
    repository.renameFolder(folderId, newName, subjectTag, key)
}
