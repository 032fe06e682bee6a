/*
 * Logs a files-observation error's message as a warning; it emits nothing to the collector and
 * does not rethrow.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.model.DriveFile
import kotlinx.coroutines.flow.FlowCollector

class ObserveFilesErrorLogger {
    suspend operator fun invoke(
        collector: FlowCollector<List<DriveFile>>,
        e: Throwable
    ) {
        Log.w(GlassDriveViewModel.TAG, "Notification observeFiles error: ${e.message}")
    }
}
