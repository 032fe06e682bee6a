package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileMapCollector(
    private val downstream: FlowCollector<UserProfile?>,
) : FlowCollector<UiState<*>> {
    override suspend fun emit(value: UiState<*>) {
        // Any state other than Success emits null instead of being skipped.
        downstream.emit((value as? UiState.Success)?.data as UserProfile?)
    }
}
