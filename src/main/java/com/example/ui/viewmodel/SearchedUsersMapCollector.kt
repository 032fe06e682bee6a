package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

/** Wraps each searched user list in a success state before passing it downstream. */
internal class SearchedUsersMapCollector<T>(private val downstream: FlowCollector<UiState<List<UserProfile>>>) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // The cast checks only that the value is a List; element types are erased and go
        // unchecked.
        downstream.emit(UiState.Success(value as List<UserProfile>))
    }
}
