/*
 * Builds the signed-in user from Session; an empty user id means signed out, and authStateFlow
 * recomputes on every id change.
 */
package com.example.ui.auth

import com.example.data.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun currentAppUser(): AppUser? {
    val id = Session.userId.value
    return id.takeIf { it.isNotEmpty() }?.let { AppUser(uid = it, displayName = Session.displayName) }
}

fun authStateFlow(): Flow<AppUser?> = Session.userId.map { currentAppUser() }

fun signOut() {
    Session.clear()
}
