package com.example

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.example.data.Session
import com.example.data.model.ChatMessage
import com.example.data.model.DriveFile
import com.example.data.model.DriveFolder
import com.example.data.model.StudyChannel
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.preferences.OfflineDownloadedFile
import com.example.data.repository.GlassDriveRepository
import com.example.ui.auth.AppUser
import com.example.ui.viewmodel.DriveFilter
import com.example.ui.viewmodel.GlassDriveViewModel
import com.example.util.EduProNotificationService
import com.example.data.preferences.OfflineDownloadsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Thin accessors over Compose state holders. Reading value inside a composition subscribes that
 * scope, so changes to the holder recompose it.
 */
private fun readNotificationsGranted(state: MutableState<Boolean>): Boolean = state.value
private fun writeNotificationsGranted(state: MutableState<Boolean>, granted: Boolean) { state.value = granted }
private fun readProfileSaveError(state: State<String>): String = state.value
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
private fun readCurrentFolderId(state: State<String>): String = state.value
private fun readDriveSearchQuery(state: State<String>): String = state.value
private fun readDriveFilter(state: State<DriveFilter>): DriveFilter = state.value
private fun readChatSearchQuery(state: State<String>): String = state.value
private fun readActiveChannelId(state: State<String>): String = state.value
private fun readReplyingToMessage(state: State<ChatMessage?>): ChatMessage? = state.value
/**
 * All three route holders start at "drive", so the saved "before" routes hold a valid route even
 * before anything writes them.
 */
private fun createCurrentRouteState(): MutableState<String> = mutableStateOf("drive")
private fun readCurrentRoute(state: MutableState<String>): String = state.value
private fun writeCurrentRoute(state: MutableState<String>, route: String) { state.value = route }
private fun createRouteBeforeOfflineState(): MutableState<String> = mutableStateOf("drive")
private fun readRouteBeforeOffline(state: MutableState<String>): String = state.value
private fun writeRouteBeforeOffline(state: MutableState<String>, route: String) { state.value = route }
private fun createRouteBeforeFavoritesState(): MutableState<String> = mutableStateOf("drive")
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
    viewModel.sendTextMessage(channel, "$title\n$url")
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
    currentUserProfile: UserProfile,
    viewModel: GlassDriveViewModel,
    groupIconPicker: ManagedActivityResultLauncher<String?, Uri?>,
    chatPhotoPicker: ManagedActivityResultLauncher<String?, Uri?>,
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    routeBeforeFavorites: MutableState<String>,
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    drivePhotoPicker: ManagedActivityResultLauncher<String?, Uri?>,
    allFolders: List<DriveFolder>,
    allFiles: List<DriveFile>,
    allChannels: List<StudyChannel>,
    routeBeforeOffline: MutableState<String>,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notificationsGranted: MutableState<Boolean>,
    channelsState: State<com.example.data.model.UiState<List<StudyChannel>>>,
    allUsersState: State<com.example.data.model.UiState<List<UserProfile>>>,
    activeChannelId: State<String>,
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
    currentFolderId: State<String>,
    driveSearchQuery: State<String>,
    driveFilter: State<DriveFilter>,
    showDriveLinkDialog: MutableState<Boolean>,
    userSearchQuery: State<String>,
    searchedUsersState: State<com.example.data.model.UiState<List<UserProfile>>>,
    profileSaveError: State<String>,
    syncErrors: State<Map<String, String>>,
    currentUserProfileState: State<com.example.data.model.UiState<UserProfile>>,
    navDestinations: List<Triple<String, String, ImageVector>>,
) {
    // A transparent container lets whatever the enclosing box draws show through. The safeDrawing
    // insets arrive as paddingValues, which the content must apply to stay clear of system bars
    // and cutouts.
    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        contentWindowInsets = androidx.compose.foundation.layout.WindowInsets.safeDrawing,
    ) { paddingValues ->
        authenticatedGlassWorkspaceContent(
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
            paddingValues = paddingValues,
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
        repository.setOnUnauthorized { Session.clear() }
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
