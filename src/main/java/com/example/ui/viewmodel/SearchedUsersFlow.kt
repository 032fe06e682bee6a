/*
 * Wraps the repository's username search for the current user and routes failures to
 * searchedUsersErrorAction.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.catch

internal suspend fun GlassDriveViewModel.searchedUsersFlow(
    username: String,
) = repository.searchUsersByUsername(username, currentUserId)
    .let { SearchedUsersMapFlow(it) }
    .catch { cause -> searchedUsersErrorAction(this, cause) }
