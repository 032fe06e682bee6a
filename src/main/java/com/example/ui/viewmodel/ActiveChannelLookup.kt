package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.StudyChannel
import com.example.data.model.UiState

// The active channel is only resolved once its messages have loaded.
internal fun findActiveChannel(
    chState: UiState<List<StudyChannel>>,
    msgState: UiState<List<ChatMessage>>,
    activeId: String?,
): StudyChannel? =
    if (!activeId.isNullOrBlank() && msgState is UiState.Success) {
        (chState as? UiState.Success)?.data?.find { it.id == activeId }
    } else {
        // A null or blank id yields null even when both lists have loaded successfully.
        null
    }
