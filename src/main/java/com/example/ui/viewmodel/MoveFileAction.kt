package com.example.ui.viewmodel

/**
 * Moves a file into the target folder through the repository.
 * Used by [GlassDriveViewModel.moveFile].
 */
internal suspend fun GlassDriveViewModel.moveFileAction(fileId: String, targetFolderId: String) {
    // Suspends until the repository finishes; any failure propagates to the caller.
    repository.moveFile(fileId, targetFolderId)
}
