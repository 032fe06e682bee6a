package com.example.ui.viewmodel

import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CanManageChatsFilterFlow(
    private val source: Flow<UserProfile>,
) : Flow<UserProfile> {
    override suspend fun collect(collector: FlowCollector<UserProfile>) {
        // Each collect starts a new source collection wrapped in the permission filter.
        source.collect(CanManageChatsFilterCollector(collector))
    }
}
