/*
 * Tracks message counts and seen message ids per channel across emissions, and emits a chat
 * notification for each newly seen message from another user. A channel's first message list only
 * seeds its seen ids. Every later list notifies for ids newly added to the set. The caller owns
 * the shared flag, maps and set, which must persist between emissions.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.StudyChannel
import com.example.util.AppNotificationEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class NewMessageNotifier(
    private val isInitialChannelsSnapshot: Ref.BooleanRef,
    private val knownMessageCounts: MutableMap<String, Long>,
    private val knownMessageIdsByChannel: MutableMap<String, MutableSet<String>>,
    private val initializedChannels: MutableSet<String>,
    private val model: GlassDriveViewModel
) : FlowCollector<Pair<List<StudyChannel>, Map<String, List<ChatMessage>>>> {
    override suspend fun emit(value: Pair<List<StudyChannel>, Map<String, List<ChatMessage>>>) {
        val (channels, messagesMap) = value
        if (isInitialChannelsSnapshot.element) {
            channels.forEach { knownMessageCounts[it.id] = it.messageCount.toLong() }
            isInitialChannelsSnapshot.element = false
        }
        channels.forEach { channel ->
            val messages = messagesMap[channel.id]
            val previous = knownMessageCounts[channel.id]
            knownMessageCounts[channel.id] = channel.messageCount.toLong()
            // The count is updated even when a channel has no message list yet. Such a channel is
            // skipped without touching its seen ids or marking it initialized.
            messages ?: return@forEach
            val seenIds = knownMessageIdsByChannel.getOrPut(channel.id) { mutableSetOf() }
            // The add returns false once an earlier list has initialized the channel. So a
            // channel's first list goes to the seeding branch below.
            if (!initializedChannels.add(channel.id)) {
                // Only messages not seen before and sent by someone else trigger a notification
                val newMessages = messages.filter { message ->
                    seenIds.add(message.id)
                }
                newMessages.filter { message ->
                    message.userId.isNotBlank() && message.userId != model.currentUserId
                }.forEach { message ->
                    val preview = model.repository.formatNotificationPreview(message).ifBlank { "رسالة جديدة في المجموعة" }
                    val event = AppNotificationEvent.NewChatMessage(
                        message.id,
                        channel.id,
                        channel.title,
                        message.senderName,
                        preview
                    )
                    model._notificationEvents.tryEmit(event)
                }
            } else {
                messages.forEach { seenIds.add(it.id) }
            }
        }
    }
}
