/*
 * Flips a channel's pin state through the repository, based on the channel snapshot given at
 * construction.
 */
package com.example.ui.viewmodel

import com.example.data.model.StudyChannel

class ToggleChannelPinCall(private val viewModel: GlassDriveViewModel, private val channel: StudyChannel) {

    suspend operator fun invoke() {
        viewModel.repository.toggleChannelPin(channel.id, !channel.isPinned)
    }
}
