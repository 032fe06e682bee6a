/*
 * Logs the error as a warning and emits an empty channel list in place of the failure.
 */
package com.example.util

import android.util.Log
import com.example.data.model.StudyChannel

internal suspend fun kotlinx.coroutines.flow.FlowCollector<List<StudyChannel>>.handleChannelsError(e: Throwable) {
    Log.w("EduProNotifService", "Service observeChannels error: ${e.message}")
    emit(emptyList())
}
