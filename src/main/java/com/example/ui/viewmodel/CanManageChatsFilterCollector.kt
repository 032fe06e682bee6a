package com.example.ui.viewmodel

import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

internal class CanManageChatsFilterCollector(
    private val downstream: FlowCollector<UserProfile>,
) : FlowCollector<UserProfile> {
    override suspend fun emit(value: UserProfile) {
        // Profiles without chat-management rights are dropped, and nothing is emitted for them.
        if (value.effectiveCanManageChats) downstream.emit(value)
    }
}
