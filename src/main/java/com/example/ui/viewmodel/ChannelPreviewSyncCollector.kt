package com.example.ui.viewmodel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

class ChannelPreviewSyncCollector(
    private val model: GlassDriveViewModel
) : FlowCollector<List<String>> {
    /**
     * Indexes 0 to 3 follow the combiner's list order. Failures are logged and swallowed so the
     * collecting flow keeps running.
     */
    override suspend fun emit(value: List<String>) {
        // value holds channel id, preview text, preview type and pinned text
        try {
            model.repository.syncChannelPreview(value[0], value[1], value[2], value[3])
        } catch (e: Exception) {
            Log.w(GlassDriveViewModel.TAG, "Auto syncChannelPreview failed: ${e.message}")
        }
    }
}
