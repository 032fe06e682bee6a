package com.example

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.ui.auth.AppUser
import com.example.ui.viewmodel.GlassDriveViewModel

// Builds the signed-in workspace content: the padded main area, the route
// transition, the sync error banner, the loading backdrop and the bottom navigation.
@Composable
private fun AuthenticatedWorkspaceContent(
    showBottomNav: Boolean,
    currentRoute: MutableState<String>,
    user: AppUser,
    currentUserProfile: UserProfile?,
    viewModel: GlassDriveViewModel,
    groupIconPicker: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    chatPhotoPicker: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    routeBeforeFavorites: MutableState<String>,
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    drivePhotoPicker: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    allFolders: List<com.example.data.model.DriveFolder>,
    allFiles: List<com.example.data.model.DriveFile>,
    allChannels: List<com.example.data.model.StudyChannel>,
    routeBeforeOffline: MutableState<String>,
    notificationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    notificationsGranted: MutableState<Boolean>,
    channelsState: State<com.example.data.model.UiState<List<com.example.data.model.StudyChannel>>>,
    allUsersState: State<com.example.data.model.UiState<List<com.example.ui.auth.AppUser>>>,
    activeChannelId: State<String?>,
    activeMessagesState: State<com.example.data.model.UiState<List<com.example.data.model.ChatMessage>>>,
    chatSearchQuery: State<String>,
    replyingToMessage: State<com.example.data.model.ChatMessage?>,
    pendingGroupIconCallback: MutableState<((String) -> Unit)?>,
    pendingChatAttachmentChannelId: MutableState<String?>,
    chatLinkChannel: MutableState<com.example.data.model.StudyChannel?>,
    foldersState: State<com.example.data.model.UiState<List<com.example.data.model.DriveFolder>>>,
    filesState: State<com.example.data.model.UiState<List<com.example.data.model.DriveFile>>>,
    offlineFiles: State<List<com.example.data.model.DriveFile>>,
    downloadingFileIds: State<Set<String>>,
    currentFolderId: State<String?>,
    driveSearchQuery: State<String>,
    driveFilter: State<String>,
    showDriveLinkDialog: MutableState<Boolean>,
    userSearchQuery: State<String>,
    searchedUsersState: State<com.example.data.model.UiState<List<com.example.ui.auth.AppUser>>>,
    profileSaveError: State<String?>,
    syncErrors: State<Map<String, String>>,
    currentUserProfileState: State<UiState<UserProfile>>,
    navDestinations: List<NavDestination>,
    innerPadding: PaddingValues
) {
    // Only the top inset is applied, so the content runs beneath the bottom navigation. Children
    // are drawn in order, so the banner sits above the tab content and the navigation sits above
    // both.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = innerPadding.calculateTopPadding()),
        contentAlignment = Alignment.TopStart
    ) {
        // The lambda renders targetTab rather than currentRoute.value. During a transition the
        // outgoing content keeps its own route while the incoming route scales from 0.96 to full
        // size and fades in.
        AnimatedContent(
            targetState = currentRoute.value,
            transitionSpec = {
                fadeIn(animationSpec = spring(stiffness = Spring.StiffnessMediumLow)) + scaleIn(initialScale = 0.96f, animationSpec = spring(dampingRatio = 0.78f, stiffness = Spring.StiffnessMediumLow)) togetherWith fadeOut(
                    animationSpec = spring(
                        stiffness = Spring.StiffnessMedium
                    )
                )
            },
            label = "mainTabTransition"
        ) { targetTab ->
            mainTabContent(user, currentUserProfile, viewModel, groupIconPicker, chatPhotoPicker, isDarkGlass, onToggleDarkGlass, currentRoute, routeBeforeFavorites, isGridView, onToggleGridView, drivePhotoPicker, allFolders, allFiles, allChannels, routeBeforeOffline, notificationPermissionLauncher, notificationsGranted, channelsState, allUsersState, activeChannelId, activeMessagesState, chatSearchQuery, replyingToMessage, pendingGroupIconCallback, pendingChatAttachmentChannelId, chatLinkChannel, foldersState, filesState, offlineFiles, downloadingFileIds, currentFolderId, driveSearchQuery, driveFilter, showDriveLinkDialog, userSearchQuery, searchedUsersState, profileSaveError, this, targetTab)
        }

        // The banner appears only when at least one sync error exists, and never on the offline
        // vault route.
        if (syncErrors.value.isNotEmpty() && currentRoute.value != "offline_vault") {
            val activeRoute = currentRoute.value
            // Drive and favorites count as loading if either folders or files are still loading.
            // Routes not listed here never count as loading, so on those routes the banner always
            // stays at the top.
            val isTabLoading = when (activeRoute) {
                "drive", "favorites" -> foldersState.value is UiState.Loading || filesState.value is UiState.Loading
                "student_hub" -> currentUserProfileState.value is UiState.Loading
                "study_chat" -> channelsState.value is UiState.Loading
                else -> false
            }
            // While the active tab is still loading, this layer fills the screen with the
            // background colour and centres the banner. Because it is drawn after the tab content,
            // it hides the half-loaded tab behind it. Otherwise it spans only the width and sits
            // at the top, leaving the tab visible.
            Box(
                modifier = if (isTabLoading) Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background) else Modifier.fillMaxWidth(),
                contentAlignment = if (isTabLoading) Alignment.Center else Alignment.TopCenter
            ) {
                Surface(
                    modifier = Modifier.padding(12.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    SyncErrorBanner(viewModel, syncErrors)
                }
            }
        }

        // Entering and exiting move the bar half of its own height, together with a fade. The bar
        // is aligned to the bottom edge over the content.
        AnimatedVisibility(
            visible = showBottomNav,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = { it / 2 }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it / 2 }) + fadeOut()
        ) {
            // The AnimatedVisibility scope is passed on to the navigation content.
            bottomNavContent(navDestinations, currentRoute, routeBeforeOffline, this)
        }
    }
}
