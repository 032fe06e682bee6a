package com.example.ui.viewmodel

import kotlinx.coroutines.flow.catch

internal suspend fun GlassDriveViewModel.searchedUsersFlow(
    username: String,
) = repository.searchUsersByUsername(username, currentUserId)
    .searchedUsersMapFlow()
    .catch { cause -> handleSearchedUsersError(cause) }
