/*
 * Renders the account screen as one vertically scrolling column of cards, built entirely from
 * parameters: profile header, workspace counts, account actions and notification status. The only
 * local state is whether the edit-profile dialog is open. Saving goes through onUpdateProfile with
 * a completion callback that closes the dialog, and dismissing clears any save error through
 * onClearSaveError. Navigation, the theme switch, the permission request, the sample notification
 * and sign-out are all handed straight to the caller.
 */
package com.example.ui.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.DriveFile
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey
import com.example.data.model.StudyChannel
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.ui.auth.AppUser
import com.example.ui.components.GlassAvatar
import com.example.ui.components.GlassCard
import com.example.ui.theme.LocalGlassTokens

/**
 * Account tab: the signed-in profile, counts of the workspace, profile editing, the offline vault,
 * user search, notifications and sign-out.
 */
@Composable
fun StudentHubScreen(
    authUser: AppUser,
    currentUserProfile: UserProfile?,
    profileSaveError: String?,
    onClearSaveError: () -> Unit,
    onUpdateProfile: (String, String, () -> Unit) -> Unit,
    allUsersState: UiState<List<UserProfile>>,
    allFolders: List<DriveFolder>,
    allDriveFiles: List<DriveFile>,
    allChannels: List<StudyChannel>,
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    onSignOut: () -> Unit,
    onNavigate: (String) -> Unit,
    onOpenOfflineVault: () -> Unit,
    onOpenFavorites: () -> Unit,
    offlineCount: Int,
    notificationsGranted: Boolean,
    onRequestNotifications: () -> Unit,
    onSendSampleNotification: () -> Unit,
    modifier: Modifier = Modifier
) {
    val tokens = LocalGlassTokens.current
    // Not saved across configuration changes, since it uses remember rather than rememberSaveable.
    var showEditProfile by remember { mutableStateOf(false) }
    // The profile's display name is used unless it is missing or blank. Then the auth user's name
    // is used, then an empty string. A profile name of "" with an auth name set shows the auth
    // name.
    val displayName = currentUserProfile?.displayName?.ifBlank { null } ?: authUser.displayName.orEmpty()
    // Empty when no profile is loaded. This also hides the @ line below.
    val username = currentUserProfile?.username.orEmpty()

    if (showEditProfile) {
        // The dialog is seeded with the current name and username each time it opens. Closing it
        // also clears profileSaveError, so the next opening does not show an old error.
        EditProfileDialog(
            initialDisplayName = displayName,
            initialUsername = username,
            loginUsername = currentUserProfile?.loginUsername.orEmpty(),
            saveError = profileSaveError,
            onDismiss = {
                showEditProfile = false
                onClearSaveError()
            },
            // The dialog stays open (showing profileSaveError) until the save goes through.
            onSave = { name, newUsername -> onUpdateProfile(name, newUsername) { showEditProfile = false } }
        )
    }

    // The whole column scrolls as one, with cards spaced 16dp and 120dp of bottom padding.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp, 14.dp, 18.dp, 120.dp)
            .testTag("student_hub_screen"),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Profile card
        GlassCard(modifier = Modifier.fillMaxWidth().testTag("hub_profile_card"), innerPadding = PaddingValues(18.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // With a blank display name, the avatar gets the username as its name. Admins get
                // VIOLET and everyone else gets CYAN, including when no profile is loaded. A
                // non-blank profile photo URL wins over the auth user's.
                GlassAvatar(
                    name = displayName.ifBlank { username },
                    colorKey = if (currentUserProfile?.isAdmin == true) GlassColorKey.VIOLET else GlassColorKey.CYAN,
                    size = 64.dp,
                    photoUrl = currentUserProfile?.photoUrl?.ifBlank { null } ?: authUser.photoUrl
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = displayName,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = tokens.textPrimary
                    )
                    // The @ line appears only when there is a username.
                    if (username.isNotBlank()) {
                        Text("@$username", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                    }
                    // The role line needs a loaded profile, because roleEnum comes from it.
                    if (currentUserProfile != null) {
                        Text(
                            text = "الدور: ${currentUserProfile.roleEnum.labelAr}",
                            style = MaterialTheme.typography.bodySmall,
                            color = tokens.textSecondary
                        )
                    }
                }
            }
        }

        // Counts
        GlassCard(modifier = Modifier.fillMaxWidth().testTag("hub_stats_card"), innerPadding = PaddingValues(18.dp)) {
            // Each count is the size of the list passed in, plus offlineCount. The users row
            // appears only when allUsersState is Success, so loading and error states hide it
            // instead of showing 0.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                HubCountRow("المجلدات", allFolders.size, "hub_count_folders")
                HubCountRow("الملفات", allDriveFiles.size, "hub_count_files")
                HubCountRow("المحادثات", allChannels.size, "hub_count_chats")
                HubCountRow("التنزيلات", offlineCount, "hub_count_offline")
                (allUsersState as? UiState.Success)?.let { HubCountRow("المستخدمون", it.data.size, "hub_count_users") }
            }
        }

        // Account actions
        GlassCard(modifier = Modifier.fillMaxWidth(), innerPadding = PaddingValues(18.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only opens the dialog. Saving happens through the dialog's onSave.
                Button(
                    onClick = { showEditProfile = true },
                    modifier = Modifier.fillMaxWidth().testTag("hub_edit_profile_button")
                ) { Text("تعديل الاسم واليوزر") }
                OutlinedButton(
                    onClick = onOpenOfflineVault,
                    modifier = Modifier.fillMaxWidth().testTag("hub_offline_vault_button")
                ) { Text("التنزيلات بدون إنترنت") }
                // "user_search" is a route string handed to onNavigate, so it must match the route
                // the caller expects.
                OutlinedButton(
                    onClick = { onNavigate("user_search") },
                    modifier = Modifier.fillMaxWidth().testTag("hub_user_search_button")
                ) { Text("البحث عن مستخدم باليوزر") }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("الوضع الداكن", color = tokens.textPrimary)
                    // Controlled switch: it shows isDarkGlass and moves only after the caller
                    // updates that value through onToggleDarkGlass.
                    Switch(
                        checked = isDarkGlass,
                        onCheckedChange = onToggleDarkGlass,
                        modifier = Modifier.testTag("hub_dark_glass_switch")
                    )
                }
            }
        }

        // Notifications
        GlassCard(modifier = Modifier.fillMaxWidth().testTag("hub_notifications_card"), innerPadding = PaddingValues(18.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = if (notificationsGranted) "الإشعارات مفعّلة" else "الإشعارات غير مفعّلة",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = tokens.textPrimary,
                    modifier = Modifier.testTag("hub_notifications_status")
                )
                // The permission button appears only while notifications are not granted.
                if (!notificationsGranted) {
                    OutlinedButton(
                        onClick = onRequestNotifications,
                        modifier = Modifier.fillMaxWidth().testTag("hub_request_notifications_button")
                    ) { Text("السماح بالإشعارات") }
                }
                // The sample button shows whether or not permission is granted. What happens
                // without permission depends on onSendSampleNotification.
                OutlinedButton(
                    onClick = onSendSampleNotification,
                    modifier = Modifier.fillMaxWidth().testTag("hub_sample_notification_button")
                ) { Text("إرسال إشعار تجريبي") }
            }
        }

        Button(
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth().testTag("hub_sign_out_button")
        ) { Text("تسجيل الخروج") }
    }
}

/**
 * One labelled number per row: the label on one side and the bold count on the other.
 */
@Composable
private fun HubCountRow(label: String, count: Int, tag: String) {
    val tokens = LocalGlassTokens.current
    // mergeDescendants makes the label and the number one semantics node, so accessibility reads
    // them together and the test tag finds the pair.
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.testTag(tag),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = tokens.textSecondary)
        Text(count.toString(), fontWeight = FontWeight.Bold, color = tokens.textPrimary)
    }
}
