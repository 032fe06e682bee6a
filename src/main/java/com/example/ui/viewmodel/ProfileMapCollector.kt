package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileMapCollector(
    private val downstream: FlowCollector<UserProfile?>,
) : FlowCollector<UiState<UserProfile>> {
    override suspend fun emit(value: UiState<UserProfile>) {
        // Any state other than Success emits null instead of being skipped.
        downstream.emit((value as? UiState.Success)?.data)
    }
}
