/*
 * Reads _currentFolderId at call time and passes it after the name, with subjectTag before
 * colorKey.
 */
package com.example.ui.viewmodel

import com.example.data.model.GlassColorKey

suspend fun GlassDriveViewModel.createFolderAction(name: String, colorKey: GlassColorKey, subjectTag: String) {
    repository.createFolder(name, _currentFolderId.value, subjectTag, colorKey)
}
