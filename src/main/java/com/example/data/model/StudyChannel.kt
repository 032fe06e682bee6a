package com.example.data.model

// ── Study channel ─────────────────────────────────────────────────────────────
data class StudyChannel(
    val id: String = "",
    val userId: String = "",
    val title: String = "",
    val subtitle: String = "",
    val category: String = "عام",
    val avatarColor: String = GlassColorKey.CYAN.key,
    val iconKey: String = "",
    val iconBase64: String = "",
    val allowMembersSend: Boolean = false,
    val allowMembersMedia: Boolean = false,
    val isPinned: Boolean = false,
    val lastMessageText: String = "",
    val lastMessageType: String = "empty",
    val pinnedMessageText: String = "",
    val messageCount: Long = 0L,
    val unreadCount: Long = 0L,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
