/*
 * Sets up the app at launch and renders its whole Compose UI from two stored theme settings. Both
 * settings are read as flows from ThemePreferences, with the dark-glass setting applied to
 * GlassDriveTheme. Both settings and their toggle callbacks are passed to GlassDriveRootApp.
 * Toggles write back through coroutines, and the screen updates when the flows emit the new
 * values.
 */
package com.example

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat as OutlinedChat
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.outlined.DownloadForOffline as OutlinedDownloadForOffline
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.material.icons.rounded.DownloadForOffline
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.Session
import com.example.data.model.ChatMessage
import com.example.data.model.DriveFile
import com.example.data.model.DriveFolder
import com.example.data.model.StudyChannel
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.preferences.OfflineDownloadedFile
import com.example.data.preferences.OfflineDownloadsStore
import com.example.data.preferences.ThemePreferences
import com.example.data.repository.GlassDriveRepository
import com.example.ui.auth.AppUser
import com.example.ui.auth.AuthScreen
import com.example.ui.auth.authStateFlow
import com.example.ui.auth.currentAppUser
import com.example.ui.auth.signOut
import com.example.ui.chat.StudyChatsScreen
import com.example.ui.components.GlassAuroraBackground
import com.example.ui.components.GlassFloatingNavBar
import com.example.ui.components.GlassNavDestination
import com.example.ui.drive.AddSourceLinkDialog
import com.example.ui.drive.DriveScreen
import com.example.ui.drive.FavoritesScreen
import com.example.ui.drive.OfflineVaultScreen
import com.example.ui.hub.StudentHubScreen
import com.example.ui.hub.UserSearchScreen
import com.example.ui.splash.AnimatedSplashScreen
import com.example.ui.theme.GlassDriveTheme
import com.example.ui.viewmodel.DriveFilter
import com.example.ui.viewmodel.GlassDriveViewModel
import com.example.util.AppNotificationHelper
import com.example.util.EduProNotificationService
import com.example.util.FileStorageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * نقطة دخول التطبيق وضمان تهيئته.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs with the application context before setContent, so it completes before any
        // composable is built.
        Session.init(applicationContext)

        // ضمان عرض الشاشة بحواف هندسية سليمة
        enableEdgeToEdge()

        setContent {
            val context = LocalContext.current
            // Keyed on context, so one instance survives recompositions and is rebuilt only if the
            // context changes.
            val themePrefs = remember(context) { ThemePreferences(context.applicationContext) }
            // Until the stored value arrives, the UI starts in dark-glass mode. Collection pauses
            // while the activity is below STARTED.
            val isDarkGlass by themePrefs.isDarkGlassFlow.collectAsStateWithLifecycle(
                initialValue = true
            )
            val isGridView by themePrefs.isGridViewFlow.collectAsStateWithLifecycle(
                initialValue = true
            )
            // Coroutines launched here are cancelled when this composition leaves, so a pending
            // preference write can be dropped then.
            val scope = rememberCoroutineScope()

            // Forces right-to-left layout for everything inside, whatever the device locale.
            CompositionLocalProvider(
                LocalLayoutDirection provides LayoutDirection.Rtl
            ) {
                GlassDriveTheme(isDarkGlass) {
                    // The grid toggle saves the opposite of the current value. For example, true
                    // saves false, and the screen switches only once isGridViewFlow emits false.
                    GlassDriveRootApp(
                        isDarkGlass = isDarkGlass,
                        onToggleDarkGlass = { enabled ->
                            scope.launch { themePrefs.setDarkGlass(enabled) }
                        },
                        isGridView = isGridView,
                        onToggleGridView = {
                            scope.launch { themePrefs.setGridView(!isGridView) }
                        }
                    )
                }
            }
        }
    }
}

private const val ROUTE_DRIVE = "drive"
private const val ROUTE_HUB = "student_hub"
private const val ROUTE_CHAT = "study_chat"
private const val ROUTE_OFFLINE = "offline_vault"
private const val ROUTE_USER_SEARCH = "user_search"
private const val ROUTE_FAVORITES = "favorites"

// Root composable that switches between the splash screen, the sign-in
// screen and the signed-in workspace.
@Composable
fun GlassDriveRootApp(
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    isGridView: Boolean,
    onToggleGridView: () -> Unit
) {
    // The initial value is read synchronously, so a signed-in user sees the workspace on the first
    // frame rather than the sign-in screen until the flow emits.
    val currentUser by authStateFlow().collectAsStateWithLifecycle(initialValue = currentAppUser())
    // Saved across configuration changes so the splash plays only once.
    var showSplash by rememberSaveable { mutableStateOf(true) }

    AnimatedContent(
        targetState = showSplash,
        transitionSpec = {
            fadeIn(
                animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
                initialAlpha = 0f
            ) + scaleIn(
                animationSpec = spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessMediumLow),
                initialScale = 0.96f
            ) togetherWith fadeOut(
                animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
                targetAlpha = 0f
            )
        },
        label = "splashRootTransition"
    ) { state ->
        if (state) {
            // Only this sets showSplash, and only to false, so the splash never returns.
            AnimatedSplashScreen(
                onSplashFinished = { showSplash = false }
            )
        } else {
            // Copied to a local because a delegated property cannot be smart-cast after the null
            // check.
            val user = currentUser
            if (user == null) {
                // Nothing to do here; a successful sign-in makes currentUser non-null, which swaps
                // in the workspace.
                AuthScreen(
                    onAuthenticated = {}
                )
            } else {
                // Keyed by uid so a different signed-in user gets a fresh workspace.
                key(user.uid) {
                    AuthenticatedGlassWorkspace(
                        user = user,
                        isDarkGlass = isDarkGlass,
                        onToggleDarkGlass = onToggleDarkGlass,
                        isGridView = isGridView,
                        onToggleGridView = onToggleGridView
                    )
                }
            }
        }
    }
}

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

    // Plain collect, so every event posts its own notification.
    LaunchedEffect(viewModel) {
        viewModel.notificationEvents.collect { event ->
            AppNotificationHelper.emitBannerAndSystemNotification(context, event)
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
    val currentRoute = rememberSaveable { createCurrentRouteState() }
    val routeBeforeOffline = rememberSaveable { createRouteBeforeOfflineState() }
    val routeBeforeFavorites = rememberSaveable { createRouteBeforeFavoritesState() }
    // Dialog flags and pending picker targets use plain remember, so they reset when the activity
    // is recreated.
    val showDriveLinkDialog = remember { mutableStateOf(false) }
    val chatLinkChannel = remember { mutableStateOf<String?>(null) }
    val pendingChatAttachmentChannelId = remember { mutableStateOf<String?>(null) }
    val pendingGroupIconCallback = remember { mutableStateOf<((String) -> Unit)?>(null) }

    // Keyed on the route, so the chats are refreshed each time the chat tab is entered, not only
    // the first time.
    LaunchedEffect(currentRoute.value) {
        if (currentRoute.value == ROUTE_CHAT) {
            viewModel.loadChannels()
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
            onConfirm = { url, title -> createDriveSourceLink(viewModel, title, url) }
        )
    }

    // The dialog stays open while a channel id is set; the id is captured for the confirm
    // callback.
    chatLinkChannel.value?.let { channelId ->
        AddSourceLinkDialog(
            onDismiss = { chatLinkChannel.value = null },
            onConfirm = { url, title -> sendSourceLinkMessage(viewModel, channelId, title, url) }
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
                ROUTE_DRIVE,
                "\u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629",
                Icons.Rounded.Home,
                Icons.Outlined.OutlinedHome,
                "nav_tab_drive"
            ),
            GlassNavDestination(
                ROUTE_CHAT,
                "\u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a",
                Icons.AutoMirrored.Rounded.Chat,
                Icons.AutoMirrored.Outlined.OutlinedChat,
                "nav_tab_chat",
                totalUnreadMessages
            ),
            GlassNavDestination(
                ROUTE_OFFLINE,
                "\u0627\u0644\u062a\u0646\u0632\u064a\u0644\u0627\u062a",
                Icons.Rounded.DownloadForOffline,
                Icons.Outlined.OutlinedDownloadForOffline,
                "nav_tab_offline"
            ),
            GlassNavDestination(
                ROUTE_HUB,
                "\u0627\u0644\u062d\u0633\u0627\u0628",
                Icons.Rounded.Person,
                Icons.Outlined.OutlinedPerson,
                "nav_tab_hub"
            )
        )
    }

    // The bottom bar is hidden inside an open chat and on the favorites screen.
    val showBottomNav = (currentRoute.value != ROUTE_CHAT || activeChannelId.value == null) &&
            currentRoute.value != ROUTE_FAVORITES

    GlassAuroraBackground {
        authenticatedGlassWorkspaceBody(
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
            offlineFiles = offlineFilesState,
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

/**
 * Thin accessors over Compose state holders. Reading value inside a composition subscribes that
 * scope, so changes to the holder recompose it.
 */
private fun readNotificationsGranted(state: MutableState<Boolean>): Boolean = state.value
private fun writeNotificationsGranted(state: MutableState<Boolean>, granted: Boolean) { state.value = granted }
private fun readProfileSaveError(state: State<String?>): String? = state.value
private fun readSyncErrors(state: State<Map<String, String>>): Map<String, String> = state.value
private fun readCurrentUserProfileState(state: State<UiState<UserProfile>>) = state.value
private fun readUserSearchQuery(state: State<String>): String = state.value
private fun readSearchedUsersState(state: State<UiState<List<UserProfile>>>) = state.value
private fun readAllUsersState(state: State<UiState<List<UserProfile>>>) = state.value
private fun readFoldersState(state: State<UiState<List<DriveFolder>>>) = state.value
private fun readFilesState(state: State<UiState<List<DriveFile>>>) = state.value
private fun readOfflineFiles(state: State<List<OfflineDownloadedFile>>) = state.value
private fun readDownloadingFileIds(state: State<Set<String>>): Set<String> = state.value
private fun readChannelsState(state: State<UiState<List<StudyChannel>>>) = state.value
private fun readActiveMessagesState(state: State<UiState<List<ChatMessage>>>) = state.value
private fun readCurrentFolderId(state: State<String?>): String? = state.value
private fun readDriveSearchQuery(state: State<String>): String = state.value
private fun readDriveFilter(state: State<DriveFilter>): DriveFilter = state.value
private fun readChatSearchQuery(state: State<String>): String = state.value
private fun readActiveChannelId(state: State<String?>): String? = state.value
private fun readReplyingToMessage(state: State<ChatMessage?>): ChatMessage? = state.value
/**
 * All three route holders start at "drive", so the saved "before" routes hold a valid route even
 * before anything writes them.
 */
private fun createCurrentRouteState(): MutableState<String> = mutableStateOf(ROUTE_DRIVE)
private fun readCurrentRoute(state: MutableState<String>): String = state.value
private fun writeCurrentRoute(state: MutableState<String>, route: String) { state.value = route }
private fun createRouteBeforeOfflineState(): MutableState<String> = mutableStateOf(ROUTE_DRIVE)
private fun readRouteBeforeOffline(state: MutableState<String>): String = state.value
private fun writeRouteBeforeOffline(state: MutableState<String>, route: String) { state.value = route }
private fun createRouteBeforeFavoritesState(): MutableState<String> = mutableStateOf(ROUTE_DRIVE)
private fun readRouteBeforeFavorites(state: MutableState<String>): String = state.value
private fun writeRouteBeforeFavorites(state: MutableState<String>, route: String) { state.value = route }
private fun readShowDriveLinkDialog(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowDriveLinkDialog(state: MutableState<Boolean>, show: Boolean) { state.value = show }
private fun readChatLinkChannel(state: MutableState<String?>): String? = state.value
private fun writeChatLinkChannel(state: MutableState<String?>, channel: String?) { state.value = channel }
private fun readPendingChatAttachmentChannelId(state: MutableState<String?>): String? = state.value
private fun writePendingChatAttachmentChannelId(state: MutableState<String?>, channelId: String) { state.value = channelId }
private fun readPendingGroupIconCallback(state: MutableState<((String) -> Unit)?>): ((String) -> Unit)? = state.value
private fun writePendingGroupIconCallback(state: MutableState<((String) -> Unit)?>, callback: ((String) -> Unit)?) { state.value = callback }
/**
 * A null uri means the picker returned nothing, and then no upload starts. The upload runs in the
 * given scope and is cancelled along with it.
 */
internal fun onDrivePhotoPicked(scope: CoroutineScope, context: Context, viewModel: GlassDriveViewModel, uri: Uri?) {
    uri?.let { scope.launch { uploadDrivePhoto(context, it, viewModel) } }
}
internal fun onChatPhotoPicked(
    scope: CoroutineScope,
    pendingChatAttachmentChannelId: MutableState<String?>,
    context: Context,
    viewModel: GlassDriveViewModel,
    uri: Uri?,
) {
    // The target channel is read when the picker result arrives, not when it was launched. This
    // holder is never reset here, so a later pick goes to the last channel written.
    val targetChannel = readPendingChatAttachmentChannelId(pendingChatAttachmentChannelId)
    uri?.let {
        // A null or blank channel drops the picked photo without uploading it.
        if (!targetChannel.isNullOrBlank()) {
            scope.launch { uploadChatPhoto(context, it, viewModel, targetChannel) }
        }
    }
}
/**
 * This closes the drive link dialog by setting its flag to false.
 */
internal fun hideDriveLinkDialog(showDriveLinkDialog: MutableState<Boolean>) {
    writeShowDriveLinkDialog(showDriveLinkDialog, false)
}
/**
 * This only forwards to the view model, so validation of title and url happens there.
 */
internal fun createDriveSourceLink(viewModel: GlassDriveViewModel, title: String, url: String) {
    viewModel.createSourceLink(title, url)
}
/**
 * Setting this to null ends the chat link flow for whichever channel was chosen.
 */
internal fun clearChatLinkChannel(chatLinkChannel: MutableState<String?>) {
    writeChatLinkChannel(chatLinkChannel, null)
}
internal fun sendSourceLinkMessage(viewModel: GlassDriveViewModel, channel: String, title: String, url: String) {
    // Title and url are sent as one text message on two lines. For example, title "Notes" puts
    // "Notes" on the first line and the url on the second.
    viewModel.sendChatMessage(channel, "$title\n$url")
}
internal fun onGroupIconPicked(
    scope: CoroutineScope,
    pendingGroupIconCallback: MutableState<((String) -> Unit)?>,
    context: Context,
    uri: Uri?,
) {
    // The pending callback is consumed even when the picker was cancelled.
    val callback = readPendingGroupIconCallback(pendingGroupIconCallback)
    // The callback is cleared before the upload is launched. A later pick therefore never reuses
    // this callback, and a cancelled pick leaves nothing pending.
    writePendingGroupIconCallback(pendingGroupIconCallback, null)
    uri?.let { selected ->
        callback?.let { scope.launch { uploadGroupIcon(context, selected, it) } }
    }
}
/**
 * Hosts the snackbar and passes every state holder through unchanged to the content. The content
 * reads each holder itself, so only the readers recompose.
 */
@Composable
private fun BoxScope.authenticatedGlassWorkspaceBody(
    snackbarHostState: SnackbarHostState,
    showBottomNav: Boolean,
    currentRoute: MutableState<String>,
    user: AppUser,
    currentUserProfile: UserProfile?,
    viewModel: GlassDriveViewModel,
    groupIconPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    chatPhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    routeBeforeFavorites: MutableState<String>,
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    drivePhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    allFolders: List<DriveFolder>,
    allFiles: List<DriveFile>,
    allChannels: List<StudyChannel>,
    routeBeforeOffline: MutableState<String>,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notificationsGranted: MutableState<Boolean>,
    channelsState: State<com.example.data.model.UiState<List<StudyChannel>>>,
    allUsersState: State<com.example.data.model.UiState<List<UserProfile>>>,
    activeChannelId: State<String?>,
    activeMessagesState: State<com.example.data.model.UiState<List<ChatMessage>>>,
    chatSearchQuery: State<String>,
    replyingToMessage: State<ChatMessage?>,
    pendingGroupIconCallback: MutableState<((String) -> Unit)?>,
    pendingChatAttachmentChannelId: MutableState<String?>,
    chatLinkChannel: MutableState<String?>,
    foldersState: State<com.example.data.model.UiState<List<DriveFolder>>>,
    filesState: State<com.example.data.model.UiState<List<DriveFile>>>,
    offlineFiles: State<List<OfflineDownloadedFile>>,
    downloadingFileIds: State<Set<String>>,
    currentFolderId: State<String?>,
    driveSearchQuery: State<String>,
    driveFilter: State<DriveFilter>,
    showDriveLinkDialog: MutableState<Boolean>,
    userSearchQuery: State<String>,
    searchedUsersState: State<com.example.data.model.UiState<List<UserProfile>>>,
    profileSaveError: State<String?>,
    syncErrors: State<Map<String, String>>,
    currentUserProfileState: State<com.example.data.model.UiState<UserProfile>>,
    navDestinations: List<GlassNavDestination>,
) {
    // A transparent container lets whatever the enclosing box draws show through. The safeDrawing
    // insets arrive as paddingValues, which the content must apply to stay clear of system bars
    // and cutouts.
    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        contentWindowInsets = androidx.compose.foundation.layout.WindowInsets.safeDrawing,
    ) { paddingValues ->
        AuthenticatedWorkspaceContent(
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
            offlineFiles = offlineFiles,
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
            navDestinations = navDestinations,
            innerPadding = paddingValues,
        )
    }
}
internal fun createGlassDriveViewModel(user: com.example.ui.auth.AppUser, extras: CreationExtras): GlassDriveViewModel {
    // This throws IllegalStateException when the creation extras carry no Application, for example
    // when a factory is used without the default extras.
    val application = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
    val context = application.applicationContext
    // Both the store and the repository get the application context, which outlives the activity
    // that owns the view model.
    val offlineStore = OfflineDownloadsStore(context)
    return GlassDriveRepository(application.applicationContext).let { repository ->
        repository.onUnauthorized = { Session.clear() }
        // The view model is bound to this user's uid for its whole lifetime. A different user
        // needs a new instance.
        GlassDriveViewModel(repository, user.uid, offlineStore)
    }
}
/**
 * The flag is written first, so a denial is recorded as false as well.
 */
internal fun onNotificationPermissionResult(context: Context, notificationsGranted: MutableState<Boolean>, granted: Boolean) {
    writeNotificationsGranted(notificationsGranted, granted)
    // The service is only asked to start after a grant, and startIfEligible can still decide not
    // to start it.
    if (granted) {
        EduProNotificationService.startIfEligible(context)
    }
}

// Builds the signed-in workspace content: the padded main area, the route
// transition, the sync error banner, the loading backdrop and the bottom navigation.
@Composable
private fun AuthenticatedWorkspaceContent(
    showBottomNav: Boolean,
    currentRoute: MutableState<String>,
    user: AppUser,
    currentUserProfile: UserProfile?,
    viewModel: GlassDriveViewModel,
    groupIconPicker: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    chatPhotoPicker: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    routeBeforeFavorites: MutableState<String>,
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    drivePhotoPicker: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    allFolders: List<com.example.data.model.DriveFolder>,
    allFiles: List<com.example.data.model.DriveFile>,
    allChannels: List<com.example.data.model.StudyChannel>,
    routeBeforeOffline: MutableState<String>,
    notificationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    notificationsGranted: MutableState<Boolean>,
    channelsState: State<com.example.data.model.UiState<List<com.example.data.model.StudyChannel>>>,
    allUsersState: State<com.example.data.model.UiState<List<UserProfile>>>,
    activeChannelId: State<String?>,
    activeMessagesState: State<com.example.data.model.UiState<List<com.example.data.model.ChatMessage>>>,
    chatSearchQuery: State<String>,
    replyingToMessage: State<com.example.data.model.ChatMessage?>,
    pendingGroupIconCallback: MutableState<((String) -> Unit)?>,
    pendingChatAttachmentChannelId: MutableState<String?>,
    chatLinkChannel: MutableState<String?>,
    foldersState: State<com.example.data.model.UiState<List<com.example.data.model.DriveFolder>>>,
    filesState: State<com.example.data.model.UiState<List<com.example.data.model.DriveFile>>>,
    offlineFiles: State<List<OfflineDownloadedFile>>,
    downloadingFileIds: State<Set<String>>,
    currentFolderId: State<String?>,
    driveSearchQuery: State<String>,
    driveFilter: State<DriveFilter>,
    showDriveLinkDialog: MutableState<Boolean>,
    userSearchQuery: State<String>,
    searchedUsersState: State<com.example.data.model.UiState<List<UserProfile>>>,
    profileSaveError: State<String?>,
    syncErrors: State<Map<String, String>>,
    currentUserProfileState: State<UiState<UserProfile>>,
    navDestinations: List<GlassNavDestination>,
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
        if (syncErrors.value.isNotEmpty() && currentRoute.value != ROUTE_OFFLINE) {
            val activeRoute = currentRoute.value
            // Drive and favorites count as loading if either folders or files are still loading.
            // Routes not listed here never count as loading, so on those routes the banner always
            // stays at the top.
            val isTabLoading = when (activeRoute) {
                ROUTE_DRIVE, ROUTE_FAVORITES -> foldersState.value is UiState.Loading || filesState.value is UiState.Loading
                ROUTE_HUB -> currentUserProfileState.value is UiState.Loading
                ROUTE_CHAT -> channelsState.value is UiState.Loading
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
                    SyncErrorRow(viewModel, syncErrors)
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
            FloatingNavBar(navDestinations, currentRoute, routeBeforeOffline)
        }
    }
}

// Route switch that draws each screen of the authenticated workspace (student hub, favorites,
// offline vault, study chat, user search and drive), with the callbacks remembered per view model.
@Composable
private fun mainTabContent(
    user: AppUser,
    currentUserProfile: UserProfile?,
    viewModel: GlassDriveViewModel,
    groupIconPicker: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    chatPhotoPicker: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    currentRouteState: androidx.compose.runtime.MutableState<String>,
    routeBeforeFavoritesState: androidx.compose.runtime.MutableState<String>,
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    drivePhotoPicker: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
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
    pendingGroupIconCallbackState: androidx.compose.runtime.MutableState<((String) -> Unit)?>,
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
    animatedContentScope: AnimatedContentScope,
    route: String
) {
    // An unmatched route string draws nothing, since there is no else branch. Each route string
    // set below must match one of these cases exactly.
    when (route) {
        ROUTE_DRIVE -> {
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
                onOpenStudyChat = { currentRouteState.value = ROUTE_CHAT },
                onOpenFavorites = {
                    routeBeforeFavoritesState.value = ROUTE_DRIVE
                    currentRouteState.value = ROUTE_FAVORITES
                },
                foldersState = readFoldersState(foldersState),
                filesState = readFilesState(filesState),
                offlineFiles = readOfflineFiles(offlineFilesState),
                downloadingFileIds = readDownloadingFileIds(downloadingFileIdsState),
                currentFolderId = readCurrentFolderId(currentFolderIdState),
                searchQuery = readDriveSearchQuery(driveSearchQueryState),
                selectedFilter = readDriveFilter(driveFilterState),
                isGridView = isGridView,
                onToggleGridView = onToggleGridView,
                onFolderSelected = { viewModel.navigateToFolder(it) },
                onBreadcrumbSelected = { viewModel.navigateToBreadcrumb(it) },
                onSearchQueryChanged = viewModel::onSearchQueryChanged,
                onFilterChanged = viewModel::setFilter,
                onCreateFolder = viewModel::createFolder,
                onUploadPicker = {
                    pickDrivePhoto(drivePhotoPicker)
                },
                onAddDriveLink = { showDriveLinkDialogState.value = true },
                onOpenExternalUrl = viewModel::openExternalUrl,
                onDownloadFile = viewModel::downloadFile,
                onDeleteOfflineFile = viewModel::deleteOfflineFile,
                onToggleFavorite = viewModel::toggleFavorite,
                onRenameFile = viewModel::renameFile,
                onDeleteFile = viewModel::deleteFile,
                onRenameFolder = viewModel::renameFolder,
                onToggleFolderFavorite = viewModel::toggleFavorite,
                onDeleteFolder = viewModel::deleteFolder,
                onMoveFile = viewModel::moveFile,
                onCreateNote = viewModel::createStudyNote,
                onDownloadFolder = viewModel::downloadFolderForOffline
            )
        }
        ROUTE_HUB -> {
            // onNavigate refreshes data before it switches the route. "drive" triggers refreshAll
            // and "study_chat" triggers loadChannels. Any other target only changes the route. The
            // offline vault entry records "student_hub" first, so the vault's back button returns
            // here.
            StudentHubScreen(
                authUser = user,
                currentUserProfile = currentUserProfile,
                profileSaveError = readProfileSaveError(profileSaveErrorState),
                onClearSaveError = { viewModel.clearProfileSaveError() },
                onUpdateProfile = viewModel::updateUserProfile,
                allUsersState = readAllUsersState(allUsersState),
                allFolders = allFolders,
                allDriveFiles = allFiles,
                allChannels = allChannels,
                isDarkGlass = isDarkGlass,
                onToggleDarkGlass = onToggleDarkGlass,
                onSignOut = viewModel::signOut,
                onNavigate = { targetRoute ->
                    when (targetRoute) {
                        ROUTE_DRIVE -> viewModel.refreshAll()
                        ROUTE_CHAT -> viewModel.loadChannels()
                    }
                    currentRouteState.value = targetRoute
                },
                onOpenOfflineVault = {
                    routeBeforeOfflineState.value = ROUTE_HUB
                    currentRouteState.value = ROUTE_OFFLINE
                },
                onOpenFavorites = {},
                offlineCount = readOfflineFiles(offlineFilesState).size,
                notificationsGranted = readNotificationsGranted(notificationsGrantedState),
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
        ROUTE_OFFLINE -> {
            // Back goes to whatever routeBeforeOfflineState holds. The hub's entry callback writes
            // "student_hub" into it just before switching here.
            OfflineVaultScreen(
                offlineFiles = readOfflineFiles(offlineFilesState),
                onNavigateBack = { currentRouteState.value = routeBeforeOfflineState.value },
                onDeleteOfflineFile = viewModel::deleteOfflineFile
            )
        }
        ROUTE_FAVORITES -> {
            // Back returns to the route recorded in routeBeforeFavoritesState. Picking a folder
            // first moves the view model to that folder and then switches to "drive", so the drive
            // screen opens inside it. Keep that order.
            FavoritesScreen(
                foldersState = readFoldersState(foldersState),
                filesState = readFilesState(filesState),
                userProfile = currentUserProfile,
                offlineFiles = readOfflineFiles(offlineFilesState),
                downloadingFileIds = readDownloadingFileIds(downloadingFileIdsState),
                isGridView = isGridView,
                onToggleGridView = onToggleGridView,
                onBack = { currentRouteState.value = routeBeforeFavoritesState.value },
                onOpenFolderInDrive = {
                    viewModel.navigateToFolder(it)
                    currentRouteState.value = ROUTE_DRIVE
                },
                onToggleFolderStar = viewModel::toggleFavorite,
                onDownloadFolderOffline = viewModel::downloadFolderForOffline,
                onRenameFolder = viewModel::renameFolder,
                onDeleteFolder = viewModel::deleteFolder,
                onToggleFileStar = viewModel::toggleFavorite,
                onDownloadFileOffline = viewModel::downloadFile,
                onMoveFile = viewModel::moveFile,
                onRenameFile = viewModel::renameFile,
                onDeleteFile = viewModel::deleteFile,
                onOpenExternalUrl = viewModel::openExternalUrl
            )
        }
        ROUTE_CHAT -> {
            StudyChatsScreen(
                channelsState = readChannelsState(channelsState),
                currentUserId = user.uid,
                isPrimaryAdmin = currentUserProfile?.isPrimaryAdmin == true,
                currentUserProfile = currentUserProfile,
                activeChannelId = readActiveChannelId(activeChannelIdState),
                activeMessagesState = readActiveMessagesState(activeMessagesState),
                searchQuery = readChatSearchQuery(chatSearchQueryState),
                replyingToMessage = readReplyingToMessage(replyingToMessageState),
                allUsers = (readAllUsersState(allUsersState) as? UiState.Success)?.data ?: emptyList(),
                onChannelSelected = viewModel::selectChannel,
                onCreateGroup = viewModel::createGroup,
                onSendMessage = viewModel::sendChatMessage,
                onSearchQueryChanged = viewModel::onChatSearchQueryChanged,
                onReplyToSelected = viewModel::onReplyToMessage,
                onPickChannelIcon = { callback ->
                    pendingGroupIconCallbackState.value = callback
                    groupIconPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                onDeleteChannel = viewModel::deleteChannel,
                onSendMessageWithSharedFile = viewModel::sendChatMessageWithSharedFile,
                onSendMessageWithMultipleLocalFiles = viewModel::sendChatMessageWithMultipleLocalFiles,
                onOpenDriveFile = viewModel::onFileClicked,
                onOpenExternalUrl = viewModel::openExternalUrl,
                onDownloadSharedFile = viewModel::downloadFile,
                onUnsendMessage = viewModel::deleteChatMessage,
                onSendMessageWithMultipleLocalFilesRaw = viewModel::sendChatMessageWithMultipleLocalFilesRaw,
                onUploadLocalFile = { channelId ->
                    pendingChatAttachmentChannelIdState.value = channelId
                    chatPhotoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                onAddLinkClick = { channelId ->
                    chatLinkChannelState.value = channelId
                },
                onUploadDriveFile = viewModel::sendChatMessageWithSharedFile
            )
        }
        ROUTE_USER_SEARCH -> {
            UserSearchScreen(
                currentUserProfile = currentUserProfile,
                userSearchQuery = readUserSearchQuery(userSearchQueryState),
                searchedUsersState = readSearchedUsersState(searchedUsersState),
                onUserSearchQueryChange = viewModel::searchUsers,
                onUpdateUserRoleAndPermissions = viewModel::updateUserRoleAndPermissions
            )
        }
    }
}

fun requestGroupIcon(
    groupIconPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pendingGroupIconCallback: MutableState<((String) -> Unit)?>,
    callback: (String) -> Unit,
) {
    // Set before launch: the picker result arrives later, and this pending value is what links it
    // back to this request.
    pendingGroupIconCallback.value = callback
    groupIconPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

fun requestChatPhoto(
    chatPhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pendingChatAttachmentChannelId: MutableState<String?>,
    channelId: String,
) {
    // Set before launch so the picked photo can be matched to this channel when the result comes
    // back.
    pendingChatAttachmentChannelId.value = channelId
    chatPhotoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

fun linkChatChannel(chatLinkChannel: MutableState<String?>, channelId: String) {
    chatLinkChannel.value = channelId
}

fun openStudentHub(currentRoute: MutableState<String>) {
    currentRoute.value = ROUTE_HUB
}

fun openFavoritesFromDrive(routeBeforeFavorites: MutableState<String>, currentRoute: MutableState<String>) {
    // Fixed origin, so returnFromFavorites always leads back to the drive.
    routeBeforeFavorites.value = ROUTE_DRIVE
    currentRoute.value = ROUTE_FAVORITES
}

fun pickDrivePhoto(drivePhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    drivePhotoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

fun promptDriveLink(showDriveLinkDialog: MutableState<Boolean>) {
    showDriveLinkDialog.value = true
}

fun openDriveFolder(
    viewModel: GlassDriveViewModel,
    currentRoute: MutableState<String>,
    folderId: String,
) {
    viewModel.navigateToFolder(folderId)
    currentRoute.value = ROUTE_DRIVE
}

fun signOutUser() {
    signOut()
}

fun openOfflineVault(routeBeforeOffline: MutableState<String>, currentRoute: MutableState<String>) {
    routeBeforeOffline.value = ROUTE_HUB
    currentRoute.value = ROUTE_OFFLINE
}

fun requestNotificationPermission(notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33; below that there is nothing to
    // request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

fun sendTestNotification(
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: GlassDriveViewModel,
    notificationsGranted: MutableState<Boolean>,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsGranted.value) {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // launch() does not wait for the user's answer, so the test notification is triggered either
    // way.
    viewModel.sendLocalNotification()
}

fun returnFromOffline(routeBeforeOffline: MutableState<String>, currentRoute: MutableState<String>) {
    currentRoute.value = routeBeforeOffline.value
}

fun returnFromFavorites(routeBeforeFavorites: MutableState<String>, currentRoute: MutableState<String>) {
    currentRoute.value = routeBeforeFavorites.value
}

fun openFolderFromSearch(
    viewModel: GlassDriveViewModel,
    currentRoute: MutableState<String>,
    folderId: String,
) {
    viewModel.navigateToFolder(folderId)
    currentRoute.value = ROUTE_DRIVE
}

@Composable
fun SyncErrorRow(viewModel: GlassDriveViewModel, syncErrors: State<Map<String, String>>) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // first() throws on an empty map, so this row must only be shown while syncErrors holds at
        // least one entry.
        val firstError = syncErrors.value.values.first()
        Text(
            text = firstError,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        // Keyed on viewModel so the retry handler is rebuilt only when the view model changes.
        TextButton(onClick = remember(viewModel) { syncRetryAction(viewModel) }) {
            RetryLabel()
        }
    }
}

@Composable
fun AnimatedVisibilityScope.FloatingNavBar(
    navDestinations: List<GlassNavDestination>,
    currentRoute: MutableState<String>,
    routeBeforeOffline: MutableState<String>,
) {
    val route = currentRoute.value
    // The click handler reads currentRoute.value at click time, so keying remember on the state
    // holders alone keeps it current.
    GlassFloatingNavBar(
        destinations = navDestinations,
        currentRoute = route,
        onNavigate = remember(currentRoute, routeBeforeOffline) {
            { dest ->
                // Remember the route left behind when entering the offline vault
                if (dest.route == ROUTE_OFFLINE && currentRoute.value != ROUTE_OFFLINE) {
                    // Skipped when already in the vault; otherwise the saved route would become
                    // offline_vault and returning from the vault would go nowhere.
                    routeBeforeOffline.value = currentRoute.value
                }
                currentRoute.value = dest.route
            }
        },
    )
}

/**
 * The picked photo is copied into the vault as an image, then uploaded into the folder the drive
 * is showing.
 */
internal suspend fun uploadDrivePhoto(context: Context, uri: Uri, viewModel: GlassDriveViewModel) {
    val picked = FileStorageHelper.importUriToVault(context, uri, forceImage = true)
    viewModel.uploadPickedFile(picked)
}

internal suspend fun uploadChatPhoto(context: Context, uri: Uri, viewModel: GlassDriveViewModel, channelId: String) {
    val picked = FileStorageHelper.importUriToVault(context, uri, forceImage = true)
    viewModel.sendChatPhoto(channelId, picked)
}

/**
 * The callback gets the icon as Base64; an image that could not be read or compressed gives ""
 * and the callback is not called.
 */
internal suspend fun uploadGroupIcon(context: Context, uri: Uri, callback: (String) -> Unit) {
    val iconBase64 = FileStorageHelper.importAvatarIconBase64(context, uri)
    if (iconBase64.isNotBlank()) callback(iconBase64)
}

fun syncRetryAction(viewModel: GlassDriveViewModel): () -> Unit = { viewModel.retrySync() }

@Composable
fun RetryLabel() {
    Text(text = "إعادة المحاولة")
}
