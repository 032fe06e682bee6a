/*
 * Wraps each profile emitted upstream in UiState.Success and forwards it, so this path only ever
 * produces success states.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector

class MapProfileToSuccessCollector(private val downstream: FlowCollector<UiState<UserProfile>>) : FlowCollector<UserProfile> {
    override suspend fun emit(value: UserProfile) {
        downstream.emit(UiState.Success(value))
    }
}
