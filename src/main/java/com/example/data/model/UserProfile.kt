/*
 * Holds a user's stored profile fields and derives permissions from them. Admin status comes from
 * the role key, and each effective flag is true for an admin or when its own stored flag is set.
 */
package com.example.data.model

data class UserProfile(
    val id: String = "",
    val uid: String = "",
    val email: String = "",
    val displayName: String = "",
    val username: String = "",
    val loginUsername: String = "",
    val usernameLower: String = "",
    val photoUrl: String = "",
    val role: String = UserRole.USER.key,
    val canManageFolders: Boolean = false,
    val canUploadFiles: Boolean = false,
    val canManageChats: Boolean = false,
    val canPinAndDelete: Boolean = false,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null,
) {
    /**
     * Always false, so the isPrimaryAdmin branches in isAdmin and roleEnum never change a result.
     */
    val isPrimaryAdmin: Boolean
        get() = false

    val isAdmin: Boolean
        get() = isPrimaryAdmin || role == UserRole.ADMIN.key

    val effectiveCanManageFolders: Boolean
        get() = isAdmin || canManageFolders

    val effectiveCanUploadFiles: Boolean
        get() = isAdmin || canUploadFiles

    val effectiveCanManageChats: Boolean
        get() = isAdmin || canManageChats

    val effectiveCanPinAndDelete: Boolean
        get() = isAdmin || canPinAndDelete

    /**
     * Unlike the effective flags, this is true when any single stored flag is set.
     */
    val hasAnyPermission: Boolean
        get() = isAdmin || canManageFolders || canUploadFiles || canManageChats || canPinAndDelete

    val roleEnum: UserRole
        get() = if (isPrimaryAdmin) UserRole.ADMIN else UserRole.fromKey(role)
}
