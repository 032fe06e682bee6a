package com.example.util

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

/**
 * Maps the current list of channel ids to a flow of the sorted messages of every channel,
 * keyed by channel id.
 */
class ChannelListTransform(
    private val service: EduProNotificationService,
    private val uid: String
) {
    suspend fun FlowCollector<Map<String, List<ChatMessage>?>>.transform(channelIds: List<String>) {
        // combine over zero flows emits nothing, so an empty id list still yields one empty map.
        if (channelIds.isEmpty()) {
            emitAll(flowOf(emptyMap()))
        } else {
            // catch sits after onStart, so it also handles failures thrown by the start action,
            // per channel.
            val individualFlows = channelIds.map { chId ->
                service.repository.observeMessages(chId, uid)
                    .let { innerFlow -> ChannelMessagesFlow(innerFlow, chId) }
                    .onStart { emitChannelPlaceholderOnStart(chId) }
                    .catch { emitChannelPlaceholderOnError(chId) }
            }
            
            // Combine the channel streams into one map keyed by channel id
            emitAll(
                ChannelMessagesCombined(individualFlows.toTypedArray())
            )
        }
    }
}
