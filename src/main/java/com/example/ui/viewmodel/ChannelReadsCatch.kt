/*
 * Logs a channel-reads flow failure, then emits an empty map in its place.
 */
package com.example.ui.viewmodel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Map<String, Long>>.channelReadsCatch(e: Throwable) {
    Log.w(GlassDriveViewModel.TAG, "observeChannelReads failed: ${e.message}")
    emit(emptyMap())
}
