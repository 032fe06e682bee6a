package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

/** Wraps each searched user list in a success state before passing it downstream. */
internal class SearchedUsersMapCollector(private val downstream: FlowCollector<UiState<List<UserProfile>>>) : FlowCollector<List<UserProfile>> {
    override suspend fun emit(value: List<UserProfile>) {
        downstream.emit(UiState.Success(value))
    }
}
