package com.example.ui.viewmodel

import com.example.data.model.StudyChannel

import kotlinx.coroutines.flow.FlowCollector

internal class UnreadChannelFilterCollector(
    private val downstream: FlowCollector<StudyChannel>,
) : FlowCollector<StudyChannel> {
    override suspend fun emit(value: StudyChannel) {
        // Zero or negative unread counts are dropped, and only positive counts pass.
        if (value.unreadCount > 0) downstream.emit(value)
    }
}
