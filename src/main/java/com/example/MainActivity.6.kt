package com.example

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.auth.signOut
import com.example.ui.components.GlassFloatingNavBar
import com.example.ui.components.GlassNavDestination
import com.example.ui.viewmodel.GlassDriveViewModel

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
    currentRoute.value = "student_hub"
}

fun openFavoritesFromDrive(routeBeforeFavorites: MutableState<String>, currentRoute: MutableState<String>) {
    // Fixed origin, so returnFromFavorites always leads back to the drive.
    routeBeforeFavorites.value = "drive"
    currentRoute.value = "favorites"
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
    viewModel.openFolder(folderId)
    currentRoute.value = "drive"
}

fun signOutUser() {
    signOut()
}

fun openOfflineVault(routeBeforeOffline: MutableState<String>, currentRoute: MutableState<String>) {
    routeBeforeOffline.value = "student_hub"
    currentRoute.value = "offline_vault"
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
    viewModel.triggerTestNotification()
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
    viewModel.openFolder(folderId)
    currentRoute.value = "drive"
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
                if (dest.route == "offline_vault" && currentRoute.value != "offline_vault") {
                    // Skipped when already in the vault; otherwise the saved route would become
                    // offline_vault and returning from the vault would go nowhere.
                    routeBeforeOffline.value = currentRoute.value
                }
                currentRoute.value = dest.route
            }
        },
    )
}
