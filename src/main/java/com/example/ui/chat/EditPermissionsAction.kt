package com.example.ui.chat

import androidx.compose.runtime.MutableState
import com.example.data.model.StudyChannel

/**
 * Each call overwrites the shared state, so it holds only the most recently chosen channel.
 */
internal class EditPermissionsAction(
    private val channel: StudyChannel,
    private val editingPermissionsChannel: MutableState<StudyChannel?>
) : () -> Unit {
    override fun invoke() {
        // Marks this channel as the one whose permissions are being edited
        editingPermissionsChannel.value = channel
    }
}
