/*
 * Checks whether the active channel's stored preview, type and pinned text still match its loaded
 * messages. When any of them differs and the profile permits a write, it returns channel id,
 * preview, type and pinned text, the order ChannelPreviewSyncCollector reads. Otherwise it returns
 * null.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.ChatMessageType
import com.example.data.model.StudyChannel
import com.example.data.model.UiState
import com.example.data.model.UserProfile

class ChannelHealCombiner(private val model: GlassDriveViewModel) {
    suspend operator fun invoke(
        chState: UiState<List<StudyChannel>>,
        msgState: UiState<List<ChatMessage>>,
        activeId: String?,
        profileState: UiState<UserProfile>
    ): List<String>? {
        val messages = (msgState as? UiState.Success)?.data ?: return null
        // A null or blank active id, or a channel missing from the loaded list, leads to a null
        // result.
        val channel = if (activeId.isNullOrBlank()) null else (chState as? UiState.Success)?.data?.find { it.id == activeId }
        channel ?: return null

        val latest = messages.lastOrNull()
        val expectedPreview = model.repository.formatChannelPreview(latest)
        val expectedType = if (latest == null) "empty" else ChatMessageType.fromKey(latest.messageType).key
        
        val latestPinned = messages.lastOrNull { it.isPinned }
        // Uses the last pinned message's text, or its attachment name when the text is blank,
        // capped at 300 characters; it is empty when no message is pinned.
        val expectedPinned = latestPinned?.text?.ifBlank { latestPinned.attachmentName }?.take(300) ?: ""
        val me = (profileState as? UiState.Success)?.data ?: return null
        // Without manage or pin rights, a write is allowed only in a members-send channel whose
        // stored pin already matches or where no pin is expected.
        val isAllowed = me.effectiveCanManageChats || me.effectiveCanPinAndDelete || (channel.allowMembersSend && (channel.pinnedMessageText == expectedPinned || expectedPinned.isEmpty()))
        
        // Only report channels whose stored preview no longer matches the messages
        return if (!isAllowed) null else (channel.id to expectedPreview to expectedType).takeIf { channel.lastMessageText != expectedPreview || channel.lastMessageType != expectedType || channel.pinnedMessageText != expectedPinned }?.let { 
            listOf(it.first.first, it.first.second, it.second, expectedPinned)
        }
    }
}
