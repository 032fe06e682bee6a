/*
 * Logs a messages-observation error's message as a warning under the view model's tag. It emits
 * nothing to the collector and does not rethrow the error.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.model.ChatMessage
import com.example.data.model.StudyChannel
import kotlinx.coroutines.flow.FlowCollector

class ObserveMessagesErrorLogger {
    suspend operator fun invoke(
        collector: FlowCollector<Pair<List<StudyChannel>, Map<String, List<ChatMessage>>>>,
        e: Throwable
    ) {
        Log.w(GlassDriveViewModel.TAG, "Notification observeMessages error: ${e.message}")
    }
}
