package com.example

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat as OutlinedChat
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.outlined.DownloadForOffline as OutlinedDownloadForOffline
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.material.icons.rounded.DownloadForOffline
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.model.DriveFile
import com.example.data.model.DriveFolder
import com.example.data.model.StudyChannel
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.ui.auth.AppUser
import com.example.ui.components.GlassAuroraBackground
import com.example.ui.components.GlassNavDestination
import com.example.ui.drive.AddSourceLinkDialog
import com.example.ui.viewmodel.GlassDriveViewModel
import com.example.util.AppNotificationHelper
import com.example.util.EduProNotificationService
import kotlinx.coroutines.flow.collectLatest

/**
 * Workspace for a signed-in user. It owns the per-user ViewModel, the notification setup, the
 * photo pickers, the link dialogs and the route state, and passes them all to the content.
 */
@Composable
private fun AuthenticatedGlassWorkspace(
    user: AppUser,
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    isGridView: Boolean,
    onToggleGridView: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed by uid so that signing in as another user builds a fresh ViewModel instead of reusing
    // the one cached for the previous user; inside initializer, this is the CreationExtras.
    val viewModel: GlassDriveViewModel = viewModel(
        key = user.uid,
        factory = viewModelFactory {
            initializer { createGlassDriveViewModel(user, this) }
        }
    )
    // Held in mutable state so the permission result callback and the settings screen can update
    // it; it is re-read from the system when the context changes.
    val notificationsGranted = remember(context) {
        mutableStateOf(AppNotificationHelper.hasNotificationPermission(context))
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        onNotificationPermissionResult(context, notificationsGranted, isGranted)
    }

    // Re-runs when the context or the signed-in user changes. Channels are created before the
    // service starts so that its notifications have a channel to post to.
    LaunchedEffect(context, user.uid) {
        AppNotificationHelper.ensureNotificationChannels(context)
        EduProNotificationService.startIfEligible(context)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
        // releases there is nothing to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !notificationsGranted.value
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // collectLatest cancels the pending showSnackbar when a newer message arrives, which dismisses
    // the old snackbar, so only the newest message stays on screen.
    LaunchedEffect(viewModel) {
        viewModel.uiMessages.collectLatest { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // Plain collect, so every event posts its own notification; an event with a null
    // conversationId goes to the "default" channel id.
    LaunchedEffect(viewModel) {
        viewModel.notificationEvents.collect { event ->
            AppNotificationHelper.showMessageNotification(
                context = context,
                channelId = event.conversationId ?: "default",
                senderName = event.senderName,
                messageText = event.messageText
            )
        }
    }

    val profileSaveError = viewModel.profileSaveError.collectAsStateWithLifecycle()
    val syncErrors = viewModel.syncErrors.collectAsStateWithLifecycle()
    val currentUserProfileState = viewModel.currentUserProfileState.collectAsStateWithLifecycle()
    val userSearchQuery = viewModel.userSearchQuery.collectAsStateWithLifecycle()
    val searchedUsersState = viewModel.searchedUsersState.collectAsStateWithLifecycle()
    val allUsersState = viewModel.allUsersState.collectAsStateWithLifecycle()

    val foldersState = viewModel.foldersState.collectAsStateWithLifecycle()
    val filesState = viewModel.filesState.collectAsStateWithLifecycle()
    val offlineFilesState = viewModel.offlineFilesState.collectAsStateWithLifecycle()
    val downloadingFileIds = viewModel.downloadingFileIds.collectAsStateWithLifecycle()

    val channelsState = viewModel.channelsState.collectAsStateWithLifecycle()
    val activeMessagesState = viewModel.activeMessagesState.collectAsStateWithLifecycle()

    val currentFolderId = viewModel.currentFolderId.collectAsStateWithLifecycle()
    val driveSearchQuery = viewModel.driveSearchQuery.collectAsStateWithLifecycle()
    val driveFilter = viewModel.driveFilter.collectAsStateWithLifecycle()

    val chatSearchQuery = viewModel.chatSearchQuery.collectAsStateWithLifecycle()
    val activeChannelId = viewModel.activeChannelId.collectAsStateWithLifecycle()
    val replyingToMessage = viewModel.replyingToMessage.collectAsStateWithLifecycle()

    // Null unless the profile has loaded successfully.
    val currentUserProfile = (currentUserProfileState.value as? UiState.Success<UserProfile>)?.data

    // The current route and both return routes survive configuration changes and process
    // recreation; route keys must match the ids in navDestinations.
    val currentRoute = rememberSaveable { mutableStateOf("drive") }
    val routeBeforeOffline = rememberSaveable { mutableStateOf("drive") }
    val routeBeforeFavorites = rememberSaveable { mutableStateOf("drive") }
    // Dialog flags and pending picker targets use plain remember, so they reset when the activity
    // is recreated.
    val showDriveLinkDialog = remember { mutableStateOf(false) }
    val chatLinkChannel = remember { mutableStateOf<String?>(null) }
    val pendingChatAttachmentChannelId = remember { mutableStateOf<String?>(null) }
    val pendingGroupIconCallback = remember { mutableStateOf<String?>(null) }

    // Keyed on the route, so the chats are refreshed each time the chat tab is entered, not only
    // the first time.
    LaunchedEffect(currentRoute.value) {
        if (currentRoute.value == "study_chat") {
            viewModel.refreshChatsWorkspace()
        }
    }

    val drivePhotoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> onDrivePhotoPicked(scope, context, viewModel, uri) }
    )

    // The picker result does not carry a channel, so pendingChatAttachmentChannelId must be set
    // before this launcher is started.
    val chatPhotoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> onChatPhotoPicked(scope, pendingChatAttachmentChannelId, context, viewModel, uri) }
    )

    if (showDriveLinkDialog.value) {
        AddSourceLinkDialog(
            onDismiss = { showDriveLinkDialog.value = false },
            onConfirm = { url, title -> viewModel.addDriveLink(url, title) }
        )
    }

    // The dialog stays open while a channel id is set; the id is captured for the confirm
    // callback.
    chatLinkChannel.value?.let { channelId ->
        AddSourceLinkDialog(
            onDismiss = { chatLinkChannel.value = null },
            onConfirm = { url, title -> viewModel.addChatLink(channelId, url, title) }
        )
    }

    // Like the chat picker, this depends on pendingGroupIconCallback being set before launch.
    val groupIconPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> onGroupIconPicked(scope, pendingGroupIconCallback, context, uri) }
    )

    // Loading and error states both give empty lists here, so the screens see "no items" until
    // data arrives.
    val allFolders = (foldersState.value as? UiState.Success<List<DriveFolder>>)?.data ?: emptyList()
    val allFiles = (filesState.value as? UiState.Success<List<DriveFile>>)?.data ?: emptyList()
    val allChannels = (channelsState.value as? UiState.Success<List<StudyChannel>>)?.data ?: emptyList()

    // Counts are summed as Long, and any negative result is clamped to 0. For example, unread
    // counts 3, 0 and 5 give a badge of 8.
    val totalUnreadMessages = remember(allChannels) {
        allChannels.sumOf { it.unreadCount.toLong() }.toInt().coerceAtLeast(0)
    }

    // Rebuilt only when the unread total changes; only the chat tab carries the badge count.
    val navDestinations = remember(totalUnreadMessages) {
        listOf(
            GlassNavDestination(
                "drive",
                "\u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629",
                Icons.Rounded.Home,
                Icons.Outlined.OutlinedHome,
                "nav_tab_drive"
            ),
            GlassNavDestination(
                "study_chat",
                "\u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a",
                Icons.AutoMirrored.Rounded.Chat,
                Icons.AutoMirrored.Outlined.OutlinedChat,
                "nav_tab_chat",
                totalUnreadMessages
            ),
            GlassNavDestination(
                "offline_vault",
                "\u0627\u0644\u062a\u0646\u0632\u064a\u0644\u0627\u062a",
                Icons.Rounded.DownloadForOffline,
                Icons.Outlined.OutlinedDownloadForOffline,
                "nav_tab_offline"
            ),
            GlassNavDestination(
                "student_hub",
                "\u0627\u0644\u062d\u0633\u0627\u0628",
                Icons.Rounded.Person,
                Icons.Outlined.OutlinedPerson,
                "nav_tab_hub"
            )
        )
    }

    // The bottom bar is hidden inside an open chat and on the favorites screen.
    val showBottomNav = (currentRoute.value != "study_chat" || activeChannelId.value == null) &&
            currentRoute.value != "favorites"

    GlassAuroraBackground {
        AuthenticatedGlassWorkspaceContent(
            snackbarHostState = snackbarHostState,
            showBottomNav = showBottomNav,
            currentRoute = currentRoute,
            user = user,
            currentUserProfile = currentUserProfile,
            viewModel = viewModel,
            groupIconPicker = groupIconPicker,
            chatPhotoPicker = chatPhotoPicker,
            isDarkGlass = isDarkGlass,
            onToggleDarkGlass = onToggleDarkGlass,
            routeBeforeFavorites = routeBeforeFavorites,
            isGridView = isGridView,
            onToggleGridView = onToggleGridView,
            drivePhotoPicker = drivePhotoPicker,
            allFolders = allFolders,
            allFiles = allFiles,
            allChannels = allChannels,
            routeBeforeOffline = routeBeforeOffline,
            notificationPermissionLauncher = notificationPermissionLauncher,
            notificationsGranted = notificationsGranted,
            channelsState = channelsState,
            allUsersState = allUsersState,
            activeChannelId = activeChannelId,
            activeMessagesState = activeMessagesState,
            chatSearchQuery = chatSearchQuery,
            replyingToMessage = replyingToMessage,
            pendingGroupIconCallback = pendingGroupIconCallback,
            pendingChatAttachmentChannelId = pendingChatAttachmentChannelId,
            chatLinkChannel = chatLinkChannel,
            foldersState = foldersState,
            filesState = filesState,
            offlineFilesState = offlineFilesState,
            downloadingFileIds = downloadingFileIds,
            currentFolderId = currentFolderId,
            driveSearchQuery = driveSearchQuery,
            driveFilter = driveFilter,
            showDriveLinkDialog = showDriveLinkDialog,
            userSearchQuery = userSearchQuery,
            searchedUsersState = searchedUsersState,
            profileSaveError = profileSaveError,
            syncErrors = syncErrors,
            currentUserProfileState = currentUserProfileState,
            navDestinations = navDestinations
        )
    }
}
