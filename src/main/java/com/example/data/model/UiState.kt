package com.example.data.model

/**
 * State of a loaded screen list or object: still loading, loaded with data, or failed with a
 * message to show.
 */
sealed class UiState<out T> {
    object Loading : UiState<Nothing>()
    data class Success<T>(val data: T) : UiState<T>()
    data class Error(val message: String) : UiState<Nothing>()
}
