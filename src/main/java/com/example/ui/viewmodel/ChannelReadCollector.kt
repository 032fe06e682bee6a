package com.example.ui.viewmodel

import android.util.Log

import com.example.data.model.StudyChannel

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelReadCollector(
    private val model: GlassDriveViewModel,
) : FlowCollector<StudyChannel> {
    override suspend fun emit(value: StudyChannel) {
        try {
            // Marks read up to the current message count. Failures are only logged, so collection
            // continues.
            model.repository.markChannelAsRead(value.id, value.messageCount)
        } catch (e: Exception) {
            Log.w(GlassDriveViewModel.TAG, "Auto markChannelAsRead failed: ${e.message}")
        }
    }
}
