package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileMapFlow(
    private val source: Flow<UiState<UserProfile>>,
) : Flow<UserProfile?> {
    override suspend fun collect(collector: FlowCollector<UserProfile?>) {
        // Maps each upstream state one-to-one, so downstream gets exactly as many emissions.
        source.collect(ProfileMapCollector(collector))
    }
}
