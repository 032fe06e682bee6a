package com.example.data.model

// ── Read state ────────────────────────────────────────────────────────────────
data class ChannelReadState(
    val id: String = "",
    val lastReadCount: Long = 0L,
    val updatedAt: Timestamp? = null
)
