package com.example.ui.viewmodel

/**
 * Updates a file's name and note content through the repository.
 * Used by [GlassDriveViewModel.renameFile].
 */
internal suspend fun GlassDriveViewModel.renameFileAction(fileId: String, newName: String, noteContent: String) {
    // Name and note content are written together in one repository call.
    repository.updateFileDetails(fileId, newName, noteContent)
}
