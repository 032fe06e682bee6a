/*
 * Deletes one folder by id through the view model's repository, suspending until done.
 */
package com.example.ui.viewmodel

internal class DeleteFolderCall(
    private val model: GlassDriveViewModel,
    private val folderId: String
) {
    suspend operator fun invoke() {
        model.repository.deleteFolder(folderId)
    }
}
