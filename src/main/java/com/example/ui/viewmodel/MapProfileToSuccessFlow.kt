/*
 * A cold flow: nothing runs until collect is called, and then the upstream profiles are collected
 * anew through MapProfileToSuccessCollector, so each one arrives as UiState.Success.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapProfileToSuccessFlow(private val upstream: Flow<UserProfile>) : Flow<UiState<UserProfile>> {
    override suspend fun collect(collector: FlowCollector<UiState<UserProfile>>) {
        upstream.collect(MapProfileToSuccessCollector(collector))
    }
}
