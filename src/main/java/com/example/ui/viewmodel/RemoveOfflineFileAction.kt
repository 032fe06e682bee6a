package com.example.ui.viewmodel

import com.example.data.preferences.OfflineDownloadsStore

/**
 * Removes a file from the offline downloads list and reports it to the UI.
 */
internal suspend fun GlassDriveViewModel.removeOfflineFileAction(store: OfflineDownloadsStore, fileId: String) {
    store.removeOfflineFile(fileId)
    // Emitted only after removal returns, so a throwing removal skips this message.
    _uiMessages.emit("تم حذف الملف من التنزيلات")
}
