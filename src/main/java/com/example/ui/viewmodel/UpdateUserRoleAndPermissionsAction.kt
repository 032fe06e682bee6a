/*
 * Sends a user's role and four permission flags to the repository together.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserRole

internal suspend fun GlassDriveViewModel.updateUserRoleAndPermissionsAction(
    targetUid: String,
    role: UserRole,
    canManageFolders: Boolean,
    canUploadFiles: Boolean,
    canManageChats: Boolean,
    canPinAndDelete: Boolean
) {
    // The four Booleans are positional, so swapping two would still compile.
    repository.updateUserRoleAndPermissions(
        targetUid,
        role,
        canManageFolders,
        canUploadFiles,
        canManageChats,
        canPinAndDelete
    )
}
