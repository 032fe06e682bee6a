/*
 * Passes the file id straight to repository.deleteFile; no checks happen here.
 */
package com.example.ui.viewmodel

suspend fun GlassDriveViewModel.deleteFileAction(fileId: String) {
    repository.deleteFile(fileId)
}
