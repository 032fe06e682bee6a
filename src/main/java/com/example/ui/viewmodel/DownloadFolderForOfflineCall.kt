/*
 * Saves a folder's files for offline viewing one at a time, then emits a message with how many of
 * them were saved.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.model.DriveFile
import com.example.data.preferences.OfflineDownloadsStore
import java.util.concurrent.CancellationException

internal class DownloadFolderForOfflineCall(
    private val filesInFolder: List<DriveFile>,
    private val model: GlassDriveViewModel,
    private val store: OfflineDownloadsStore
) {
    suspend operator fun invoke() {
        var savedCount = 0
        for (file in filesInFolder) {
            model._downloadingFileIds.value = model._downloadingFileIds.value + file.id
            try {
                if (model.saveDriveFileToOfflineStore(store, file)) savedCount++
            } catch (ce: CancellationException) {
                // Cancellation is rethrown to stop the loop, while other failures are only logged
                // so the remaining files still download.
                throw ce
            } catch (e: Exception) {
                Log.w(GlassDriveViewModel.TAG, "Folder offline item download failed: ${file.name}", e)
            } finally {
                // Removing the id in finally clears the downloading marker on success, failure or
                // cancellation alike.
                model._downloadingFileIds.value = model._downloadingFileIds.value - file.id
            }
        }
        model._uiMessages.emit("تم حفظ $savedCount من ${filesInFolder.size} ملفات للمشاهدة أوفلاين")
    }
}
