/*
 * Bundles the channel list and per-channel message map into one unchanged pair, the value
 * NewMessageNotifier consumes.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.StudyChannel

class ChannelMessagesPairer {
    suspend operator fun invoke(
        channels: List<StudyChannel>,
        messagesMap: Map<String, List<ChatMessage>>
    ): Pair<List<StudyChannel>, Map<String, List<ChatMessage>>> {
        return channels to messagesMap
    }
}
