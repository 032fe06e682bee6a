/*
 * Holds a signed-in user's id plus optional display name, email and photo.
 */
package com.example.ui.auth

data class AppUser(
    val uid: String,
    val displayName: String?,
    val email: String? = null,
    val photoUrl: String? = null
)
