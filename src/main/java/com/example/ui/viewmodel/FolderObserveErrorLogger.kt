/*
 * Logs a folder-observation failure as a warning under the view model's tag and emits nothing to
 * the collector.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.model.DriveFolder
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<DriveFolder>>.logFolderObserveError(e: Throwable) {
    Log.w(GlassDriveViewModel.TAG, "Notification observeFolders error: ${e.message}")
}
