package com.example.ui.hub

import com.example.data.model.DriveFolder

/**
 * Opens [folder] in Drive by passing its id to [onOpenFolderInDrive].
 */
internal class OpenFolderInDriveAction(
    private val onOpenFolderInDrive: (String) -> Unit,
    private val folder: DriveFolder,
) : () -> Unit {
    /**
     * Passes only the id; the folder object itself never reaches the callback.
     */
    override fun invoke() {
        onOpenFolderInDrive(folder.id)
    }
}
