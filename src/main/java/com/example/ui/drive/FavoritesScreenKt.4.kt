package com.example.ui.drive

import androidx.compose.runtime.MutableState
import com.example.data.model.DriveFile
import com.example.data.model.DriveFolder
import com.example.data.preferences.OfflineDownloadedFile

// Click handlers for the folder and file rows of the favorites screen.
private fun DriveFolder.openInDrive(onOpenFolderInDrive: (String) -> Unit) {
    onOpenFolderInDrive(id)
}

private fun DriveFolder.toggleStar(onToggleFolderStar: (DriveFolder) -> Unit) {
    onToggleFolderStar(this)
}

private fun DriveFolder.downloadOffline(onDownloadFolderOffline: (DriveFolder) -> Unit) {
    onDownloadFolderOffline(this)
}

/**
 * Only records the folder in state; nothing is saved here, and readers of editingFolder recompose.
 */
private fun DriveFolder.edit(editingFolder: MutableState<DriveFolder?>) {
    editingFolder.value = this
}

/**
 * Delete passes just the id, while star and download pass the whole folder.
 */
private fun DriveFolder.delete(onDeleteFolder: (String) -> Unit) {
    onDeleteFolder(id)
}

private fun DriveFolder.openInDrive2(onOpenFolderInDrive: (String) -> Unit) {
    onOpenFolderInDrive(id)
}

private fun DriveFolder.toggleStar2(onToggleFolderStar: (DriveFolder) -> Unit) {
    onToggleFolderStar(this)
}

private fun DriveFolder.downloadOffline2(onDownloadFolderOffline: (DriveFolder) -> Unit) {
    onDownloadFolderOffline(this)
}

private fun DriveFolder.edit2(editingFolder: MutableState<DriveFolder?>) {
    editingFolder.value = this
}

private fun DriveFolder.delete2(onDeleteFolder: (String) -> Unit) {
    onDeleteFolder(id)
}

/**
 * Only sets the selection; this never clears it back to null.
 */
private fun DriveFile.preview(selectedFileForPreview: MutableState<DriveFile?>) {
    selectedFileForPreview.value = this
}

private fun DriveFile.toggleStar(onToggleFileStar: (DriveFile) -> Unit) {
    onToggleFileStar(this)
}

// Opens the local copy when one exists, otherwise starts the offline download.
private fun DriveFile.downloadOrOpen(
    offlineItem: OfflineDownloadedFile?,
    onDownloadFileOffline: (DriveFile) -> Unit,
    openingOfflineFile: MutableState<OfflineDownloadedFile?>
) {
    // A null offlineItem means no local copy, so only then is the download callback called; an
    // existing copy is opened, never downloaded again here.
    if (offlineItem != null) {
        openingOfflineFile.value = offlineItem
    } else {
        onDownloadFileOffline(this)
    }
}

private fun DriveFile.preview2(selectedFileForPreview: MutableState<DriveFile?>) {
    selectedFileForPreview.value = this
}

private fun DriveFile.toggleStar2(onToggleFileStar: (DriveFile) -> Unit) {
    onToggleFileStar(this)
}

private fun DriveFile.downloadOrOpen2(
    offlineItem: OfflineDownloadedFile?,
    onDownloadFileOffline: (DriveFile) -> Unit,
    openingOfflineFile: MutableState<OfflineDownloadedFile?>
) {
    // Same rule as downloadOrOpen: a non-null offline item is opened and no download starts.
    if (offlineItem != null) {
        openingOfflineFile.value = offlineItem
    } else {
        onDownloadFileOffline(this)
    }
}
