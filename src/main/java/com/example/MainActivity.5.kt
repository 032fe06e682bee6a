package com.example

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.example.data.model.ChatMessage
import com.example.data.model.DriveFile
import com.example.data.model.DriveFolder
import com.example.data.model.StudyChannel
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.preferences.OfflineDownloadedFile
import com.example.ui.auth.AppUser
import com.example.ui.chat.StudyChatsScreen
import com.example.ui.drive.DriveScreen
import com.example.ui.drive.FavoritesScreen
import com.example.ui.drive.OfflineVaultScreen
import com.example.ui.hub.StudentHubScreen
import com.example.ui.hub.UserSearchScreen
import com.example.ui.viewmodel.GlassDriveViewModel

// Route switch that draws each screen of the authenticated workspace (student hub, favorites,
// offline vault, study chat, user search and drive), with the callbacks remembered per view model.
@Composable
private fun AnimatedContentScope.AuthenticatedGlassWorkspaceLambda180Lambda179Lambda178Lambda166(
    user: AppUser,
    currentUserProfile: UserProfile?,
    viewModel: GlassDriveViewModel,
    groupIconPicker: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    chatPhotoPicker: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    currentRouteState: androidx.compose.runtime.MutableState<String>,
    routeBeforeFavoritesState: androidx.compose.runtime.MutableState<String>,
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    drivePhotoPicker: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    allFolders: List<DriveFolder>,
    allFiles: List<DriveFile>,
    allChannels: List<StudyChannel>,
    routeBeforeOfflineState: androidx.compose.runtime.MutableState<String>,
    notificationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    notificationsGrantedState: androidx.compose.runtime.MutableState<Boolean>,
    channelsState: androidx.compose.runtime.State<UiState<List<StudyChannel>>>,
    allUsersState: androidx.compose.runtime.State<UiState<List<UserProfile>>>,
    activeChannelIdState: androidx.compose.runtime.State<String?>,
    activeMessagesState: androidx.compose.runtime.State<UiState<List<ChatMessage>>>,
    chatSearchQueryState: androidx.compose.runtime.State<String>,
    replyingToMessageState: androidx.compose.runtime.State<ChatMessage?>,
    pendingGroupIconCallbackState: androidx.compose.runtime.MutableState<((Uri) -> Unit)?>,
    pendingChatAttachmentChannelIdState: androidx.compose.runtime.MutableState<String?>,
    chatLinkChannelState: androidx.compose.runtime.MutableState<String?>,
    foldersState: androidx.compose.runtime.State<UiState<List<DriveFolder>>>,
    filesState: androidx.compose.runtime.State<UiState<List<DriveFile>>>,
    offlineFilesState: androidx.compose.runtime.State<List<OfflineDownloadedFile>>,
    downloadingFileIdsState: androidx.compose.runtime.State<Set<String>>,
    currentFolderIdState: androidx.compose.runtime.State<String?>,
    driveSearchQueryState: androidx.compose.runtime.State<String>,
    driveFilterState: androidx.compose.runtime.State<com.example.ui.viewmodel.DriveFilter>,
    showDriveLinkDialogState: androidx.compose.runtime.MutableState<Boolean>,
    userSearchQueryState: androidx.compose.runtime.State<String>,
    searchedUsersState: androidx.compose.runtime.State<UiState<List<UserProfile>>>,
    profileSaveErrorState: androidx.compose.runtime.State<String?>,
    route: String
) {
    // An unmatched route string draws nothing, since there is no else branch. Each route string
    // set below must match one of these cases exactly.
    when (route) {
        "drive" -> {
            // The profile's display name wins over the auth account's. The empty string at the end
            // keeps the parameter non-null when neither has a name.
            val authUserName = currentUserProfile?.displayName ?: user.displayName ?: ""
            val authUserPhoto = user.photoUrl
            // Opening favorites stores "drive" as the return route, so FavoritesScreen's back
            // callback lands here again. Switching to study chat stores no return route.
            DriveScreen(
                userName = authUserName,
                userEmail = authUserPhoto,
                currentUserProfile = currentUserProfile,
                isDarkGlass = isDarkGlass,
                onToggleDarkGlass = onToggleDarkGlass,
                onOpenStudyChat = { currentRouteState.value = "study_chat" },
                onOpenFavorites = {
                    routeBeforeFavoritesState.value = "drive"
                    currentRouteState.value = "favorites"
                },
                foldersState = AuthenticatedGlassWorkspaceLambda32(foldersState),
                filesState = AuthenticatedGlassWorkspaceLambda33(filesState),
                offlineFiles = AuthenticatedGlassWorkspaceLambda34(offlineFilesState),
                downloadingFileIds = AuthenticatedGlassWorkspaceLambda35(downloadingFileIdsState),
                currentFolderId = AuthenticatedGlassWorkspaceLambda38(currentFolderIdState),
                searchQuery = AuthenticatedGlassWorkspaceLambda39(driveSearchQueryState),
                selectedFilter = AuthenticatedGlassWorkspaceLambda40(driveFilterState),
                isGridView = isGridView,
                onToggleGridView = onToggleGridView,
                onFolderSelected = { viewModel.navigateToFolder(it) },
                onBreadcrumbSelected = { viewModel.navigateToBreadcrumb(it) },
                onSearchQueryChanged = viewModel::onSearchQueryChanged,
                onFilterChanged = viewModel::setFilter,
                onCreateFolder = viewModel::createFolder,
                onUploadPicker = {
                    drivePhotoPicker.launch("image/*")
                },
                onAddDriveLink = { showDriveLinkDialogState.value = true },
                onFileClick = viewModel::onFileClicked,
                onOpenExternalUrl = viewModel::openExternalUrl,
                onDownloadFile = viewModel::downloadFile,
                onDeleteOfflineFile = viewModel::deleteOfflineFile,
                onToggleFavorite = viewModel::toggleFavorite,
                onRenameFile = viewModel::renameFile,
                onDeleteFile = viewModel::deleteFile,
                onRenameFolder = viewModel::renameFolder,
                onTogglePinNav = viewModel::togglePinNav,
                onUpdateProfile = viewModel::updateUserProfile
            )
        }
        "student_hub" -> {
            // onNavigate refreshes data before it switches the route. "drive" triggers refreshAll
            // and "study_chat" triggers loadChannels. Any other target only changes the route. The
            // offline vault entry records "student_hub" first, so the vault's back button returns
            // here.
            StudentHubScreen(
                authUser = user,
                currentUserProfile = currentUserProfile,
                profileSaveError = AuthenticatedGlassWorkspaceLambda26(profileSaveErrorState),
                onClearSaveError = { viewModel.clearProfileSaveError() },
                onUpdateProfile = viewModel::updateUserProfile,
                allUsersState = AuthenticatedGlassWorkspaceLambda31(allUsersState),
                allFiles = allFolders,
                allDriveFiles = allFiles,
                allChannels = allChannels,
                isDarkGlass = isDarkGlass,
                onToggleDarkGlass = onToggleDarkGlass,
                onSignOut = viewModel::signOut,
                onNavigate = { targetRoute ->
                    when (targetRoute) {
                        "drive" -> viewModel.refreshAll()
                        "study_chat" -> viewModel.loadChannels()
                    }
                    currentRouteState.value = targetRoute
                },
                onOpenOfflineVault = {
                    routeBeforeOfflineState.value = "student_hub"
                    currentRouteState.value = "offline_vault"
                },
                onOpenFavorites = {},
                offlineCount = AuthenticatedGlassWorkspaceLambda34(offlineFilesState).size,
                notificationsGranted = AuthenticatedGlassWorkspaceLambda19(notificationsGrantedState),
                onRequestNotifications = {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        // POST_NOTIFICATIONS became a runtime permission in API 33 (TIRAMISU). On
                        // older versions this callback does nothing, because posting there needs
                        // no runtime grant.
                        notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
                onSendSampleNotification = {
                    if (!notificationsGrantedState.value &&
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                    ) {
                        // On API 33 and above without the grant, this tap only asks for
                        // permission. sendLocalNotification is not called in the same tap.
                        notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // This branch runs when the grant flag is true, and on any version below
                        // API 33 whatever the flag says, because those versions have no runtime
                        // notification permission.
                        viewModel.sendLocalNotification()
                    }
                }
            )
        }
        "offline_vault" -> {
            // Back goes to whatever routeBeforeOfflineState holds. The hub's entry callback writes
            // "student_hub" into it just before switching here.
            OfflineVaultScreen(
                offlineFiles = AuthenticatedGlassWorkspaceLambda34(offlineFilesState),
                onNavigateBack = { currentRouteState.value = routeBeforeOfflineState.value },
                onOpenOfflineFile = viewModel::onFileClicked
            )
        }
        "favorites" -> {
            // Back returns to the route recorded in routeBeforeFavoritesState. Picking a folder
            // first moves the view model to that folder and then switches to "drive", so the drive
            // screen opens inside it. Keep that order.
            FavoritesScreen(
                foldersState = AuthenticatedGlassWorkspaceLambda32(foldersState),
                filesState = AuthenticatedGlassWorkspaceLambda33(filesState),
                currentUserProfile = currentUserProfile,
                offlineFiles = AuthenticatedGlassWorkspaceLambda34(offlineFilesState),
                downloadingFileIds = AuthenticatedGlassWorkspaceLambda35(downloadingFileIdsState),
                isGridView = isGridView,
                onToggleGridView = onToggleGridView,
                onNavigateBack = { currentRouteState.value = routeBeforeFavoritesState.value },
                onFolderSelected = {
                    viewModel.navigateToFolder(it)
                    currentRouteState.value = "drive"
                },
                onFileClick = viewModel::onFileClicked,
                onOpenExternalUrl = viewModel::openExternalUrl,
                onDownloadFile = viewModel::downloadFile,
                onDeleteOfflineFile = viewModel::deleteOfflineFile,
                onToggleFavorite = viewModel::toggleFavorite,
                onRenameFile = viewModel::renameFile,
                onDeleteFile = viewModel::deleteFile,
                onRenameFolder = viewModel::renameFolder,
                onTogglePinNav = viewModel::togglePinNav
            )
        }
        "study_chat" -> {
            StudyChatsScreen(
                channelsState = AuthenticatedGlassWorkspaceLambda36(channelsState),
                currentUserId = user.uid,
                isPrimaryAdmin = currentUserProfile?.isPrimaryAdmin == true,
                currentUserProfile = currentUserProfile,
                activeChannelId = AuthenticatedGlassWorkspaceLambda42(activeChannelIdState),
                activeMessagesState = AuthenticatedGlassWorkspaceLambda37(activeMessagesState),
                searchQuery = AuthenticatedGlassWorkspaceLambda41(chatSearchQueryState),
                replyingToMessage = AuthenticatedGlassWorkspaceLambda43(replyingToMessageState),
                allUsers = (AuthenticatedGlassWorkspaceLambda31(allUsersState) as? UiState.Success)?.data ?: emptyList(),
                onChannelSelected = viewModel::selectChannel,
                onCreateGroup = viewModel::createGroup,
                onCreateDm = viewModel::createDirectMessage,
                onSendMessage = viewModel::sendChatMessage,
                onSearchQueryChanged = viewModel::onChatSearchQueryChanged,
                onReplyToSelected = viewModel::onReplyToMessage,
                onUpdateChannelIcon = { callback ->
                    pendingGroupIconCallbackState.value = callback
                    groupIconPicker.launch("image/*")
                },
                onDeleteChannel = viewModel::deleteChannel,
                onSendMessageWithSharedFile = viewModel::sendChatMessageWithSharedFile,
                onSendMessageWithMultipleLocalFiles = viewModel::sendChatMessageWithMultipleLocalFiles,
                onOpenDriveFile = viewModel::onFileClicked,
                onOpenExternalUrl = viewModel::openExternalUrl,
                onDownloadSharedFile = viewModel::downloadChatSharedFile,
                onUnsendMessage = viewModel::deleteChatMessage,
                onSendMessageWithMultipleLocalFilesRaw = viewModel::sendChatMessageWithMultipleLocalFilesRaw,
                onUploadLocalFile = { channelId ->
                    pendingChatAttachmentChannelIdState.value = channelId
                    chatPhotoPicker.launch("*/*")
                },
                onAddLinkClick = { channelId ->
                    chatLinkChannelState.value = channelId
                },
                onUploadDriveFile = viewModel::uploadChatDriveFile
            )
        }
        "user_search" -> {
            UserSearchScreen(
                currentUserProfile = currentUserProfile,
                searchQuery = AuthenticatedGlassWorkspaceLambda29(userSearchQueryState),
                searchedUsersState = AuthenticatedGlassWorkspaceLambda30(searchedUsersState),
                onSearch = viewModel::searchUsers,
                onToggleSaveUser = viewModel::toggleSaveStudyMate
            )
        }
    }
}
