/*
 * Compose dialogs for editing the signed-in user's profile and for an admin setting another user's
 * role and permissions. EditProfileDialog copies its initial values into local state and runs a
 * debounced, restartable availability lookup for the typed username. Its save button stays
 * disabled until that lookup, or the match with the current username, yields AVAILABLE.
 * AdminPermissionsDialog seeds role and four permission flags from the target user, lets role
 * chips apply preset flags, and forces every flag on while ADMIN is selected. Neither dialog
 * closes itself on save: the caller gets the values through onSave or onConfirm and decides when
 * to dismiss.
 */
package com.example.ui.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import com.example.data.model.UsernameAvailability
import com.example.ui.components.GlassCard
import com.example.ui.components.GlassPillChip
import com.example.ui.theme.LocalGlassTokens
import com.example.ui.theme.VibrantMint
import kotlinx.coroutines.delay

/**
 * Shows the display-name and username fields plus live username status, and hands the cleaned
 * values to onSave. saveError is only displayed here; clearing it is left to the caller.
 */
@Composable
fun EditProfileDialog(
    initialDisplayName: String,
    initialUsername: String,
    loginUsername: String = "",
    saveError: String? = null,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit
) {
    val tokens = LocalGlassTokens.current
    // Fields are seeded once, because remember has no key here. Later changes to
    // initialDisplayName or initialUsername do not overwrite what the user has typed while the
    // dialog stays in composition.
    var displayName by remember { mutableStateOf(initialDisplayName) }
    var username by remember { mutableStateOf(initialUsername) }
    var availability by remember { mutableStateOf(UsernameAvailability.IDLE) }
    var availabilityError by remember { mutableStateOf<String?>(null) }
    // Retry counter used only as a LaunchedEffect key: bumping it reruns the lookup for an
    // unchanged username.
    var checkAttempt by remember { mutableStateOf(0) }
    // Captured during composition because the lookup inside the effect needs a Context and cannot
    // read a CompositionLocal there.
    val lookupContext = androidx.compose.ui.platform.LocalContext.current

    // Trims and drops a single leading "@", keeping the case as typed. For example, " @Ali "
    // becomes "Ali", while "@@a" becomes "@a" and is then judged by the format check.
    val cleanUsername = username.trim().removePrefix("@")
    // Lowercased with Locale.ROOT so the own-username comparison below is case-insensitive and
    // does not depend on the device locale. It is recomputed only when initialUsername changes.
    val initialClean = remember(initialUsername) { initialUsername.trim().removePrefix("@").lowercase(java.util.Locale.ROOT) }
    // The format rules live in the repository. The emptiness test comes first, so an empty value
    // never reaches it.
    val isUsernameSyntaxValid = cleanUsername.isNotEmpty() &&
        com.example.data.repository.GlassDriveRepository.isValidUsernameFormat(cleanUsername)

    // فحص مباشر لتوفر اليوزر بعد مهلة قصيرة، مع إمكانية إعادة المحاولة عند الخطأ
    LaunchedEffect(cleanUsername, checkAttempt) {
        // The effect is keyed on cleanUsername and checkAttempt, so every edit cancels the
        // previous run. The old error is cleared first so a stale failure message never sits
        // beside a new result.
        availabilityError = null
        // An empty field is neutral rather than an error, so the field shows no error styling
        // while blank.
        if (cleanUsername.isEmpty()) {
            availability = UsernameAvailability.IDLE
            return@LaunchedEffect
        }
        // A malformed name is rejected locally and no network lookup is made.
        if (!isUsernameSyntaxValid) {
            availability = UsernameAvailability.INVALID
            return@LaunchedEffect
        }
        // إن كان اليوزر مطابقاً لاسم المستخدم الحالي نعتبره متاحاً لنفسه فوراً
        if (cleanUsername.lowercase(java.util.Locale.ROOT) == initialClean) {
            // Example: if the initial username is "@Ali" and the user types "ali", the status
            // becomes AVAILABLE at once, with no lookup, so an unchanged username can still be
            // saved.
            availability = UsernameAvailability.AVAILABLE
            return@LaunchedEffect
        }
        // CHECKING is set before the wait, so save stays disabled and the spinner shows for the
        // whole debounce and request.
        availability = UsernameAvailability.CHECKING
        // Acts as a debounce. Typing "a" then "ab" within 250 ms cancels the first run here, so
        // only "ab" is looked up.
        delay(250)
        try {
            val isAvailable = com.example.data.repository.GlassDriveRepository.checkUsernameAvailabilityDirect(
                lookupContext,
                cleanUsername
            )
            availability = if (isAvailable) UsernameAvailability.AVAILABLE else UsernameAvailability.TAKEN
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // IDLE keeps save disabled, and the message below adds the retry button.
            availability = UsernameAvailability.IDLE
            availabilityError = "تعذر فحص اليوزر، تحقق من الإنترنت وأعد المحاولة"
        }
    }

    // Syntax is recomputed from the current text on every composition, while availability comes
    // from the effect. Saving needs both, plus a non-blank display name.
    val canSubmit = displayName.isNotBlank() &&
        isUsernameSyntaxValid &&
        availability == UsernameAvailability.AVAILABLE

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("edit_profile_dialog"),
            corner = RoundedCornerShape(26.dp),
            elevated = true,
            innerPadding = PaddingValues(20.dp)
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "تعديل الاسم واليوزر",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    color = tokens.textPrimary
                )

                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile_display_name_input"),
                    label = { Text("الاسم الظاهر") },
                    leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )

                // اسم المستخدم القابل للتعديل مع عرض حي للإتاحة
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "اسم المستخدم (@username)",
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                            color = tokens.textPrimary
                        )
                        // The badge gets the cleaned value, while the validation panel below gets
                        // the raw field text.
                        UsernameStatusBadgePill(
                            currentTypedValue = cleanUsername,
                            availability = availability
                        )
                    }
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("profile_username_input"),
                        label = { Text("اليوزر") },
                        placeholder = { Text("username") },
                        leadingIcon = { Text("@") },
                        trailingIcon = {
                            when (availability) {
                                UsernameAvailability.CHECKING -> CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp
                                )
                                UsernameAvailability.AVAILABLE -> Icon(
                                    imageVector = Icons.Rounded.CheckCircle,
                                    contentDescription = "متاح",
                                    tint = VibrantMint
                                )
                                UsernameAvailability.TAKEN, UsernameAvailability.INVALID -> Icon(
                                    imageVector = Icons.Rounded.ErrorOutline,
                                    contentDescription = "غير صالح أو مستخدم",
                                    tint = MaterialTheme.colorScheme.error
                                )
                                UsernameAvailability.IDLE -> Unit
                            }
                        },
                        supportingText = { Text("مثال: user_name") },
                        isError = availability == UsernameAvailability.TAKEN ||
                            availability == UsernameAvailability.INVALID,
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp)
                    )
                    // A chosen suggestion replaces the whole field text, which changes
                    // cleanUsername and restarts the availability check.
                    UsernameLiveValidationPanel(
                        currentTypedValue = username,
                        availability = availability,
                        onSuggestionClick = { username = it }
                    )

                    // The login name is informational only and is shown just when the caller
                    // passes a non-blank value.
                    if (loginUsername.isNotBlank()) {
                        Text(
                            text = "اسم الدخول الثابت: $loginUsername",
                            style = MaterialTheme.typography.bodySmall,
                            color = tokens.textSecondary
                        )
                    }

                    if (availabilityError != null) {
                        Text(
                            text = availabilityError!!,
                            color = MaterialTheme.colorScheme.error
                        )
                        // Incrementing the counter changes the effect key and reruns the lookup
                        // for the same name.
                        TextButton(onClick = { checkAttempt++ }) { Text("إعادة المحاولة") }
                    }

                    // رسالة خطأ الحفظ الصريحة (إن وُجدت)
                    if (saveError != null) {
                        Text(
                            text = saveError,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("profile_save_error")
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) { Text("إلغاء") }
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = { onSave(displayName.trim(), cleanUsername) },
                        enabled = canSubmit,
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.testTag("save_profile_button")
                    ) { Text("حفظ") }
                }
            }
        }
    }
}

/**
 * Edits one user's role and four permission flags. It reports the role and the effective flags
 * through onConfirm, in the order folders, uploads, chats, then pin/delete.
 */
@Composable
fun AdminPermissionsDialog(
    targetUser: UserProfile,
    onDismiss: () -> Unit,
    onConfirm: (UserRole, Boolean, Boolean, Boolean, Boolean) -> Unit
) {
    val tokens = LocalGlassTokens.current
    // State is keyed on uid, so opening the dialog for a different user reseeds every field.
    // Changes to the same user's profile object do not discard edits in progress.
    var selectedRole by remember(targetUser.uid) { mutableStateOf(targetUser.roleEnum) }
    var canManageFolders by remember(targetUser.uid) { mutableStateOf(targetUser.canManageFolders) }
    var canUploadFiles by remember(targetUser.uid) { mutableStateOf(targetUser.canUploadFiles) }
    var canManageChats by remember(targetUser.uid) { mutableStateOf(targetUser.canManageChats) }
    var canPinAndDelete by remember(targetUser.uid) { mutableStateOf(targetUser.canPinAndDelete) }

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("admin_permissions_dialog"),
            corner = RoundedCornerShape(26.dp),
            elevated = true,
            innerPadding = PaddingValues(20.dp)
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "ترقية وتحديد الصلاحيات",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    color = tokens.textPrimary
                )

                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Falls back to the email when the display name is blank.
                    Text(
                        text = targetUser.displayName.ifBlank { targetUser.email },
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = tokens.textPrimary
                    )
                    // Gives "@name • email" when a username exists, and otherwise just the email.
                    Text(
                        text = if (targetUser.username.isNotBlank()) {
                            "@${targetUser.username} • ${targetUser.email}"
                        } else {
                            targetUser.email
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary
                    )
                }

                // ── الدور ──
                Text(
                    text = "الدور",
                    style = MaterialTheme.typography.labelLarge,
                    color = tokens.textSecondary
                )
                // FlowRow needs the experimental layout opt-in and wraps the chips onto new lines
                // when they do not fit.
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip per enum entry in declaration order, with a test tag built from
                    // role.key.
                    UserRole.entries.forEach { role ->
                        GlassPillChip(
                            text = role.labelAr,
                            selected = selectedRole == role,
                            onClick = {
                                selectedRole = role
                                // عند اختيار دور من الزر السريع، نفعل الصلاحيات الأساسية له
                                when (role) {
                                    // Each chip tap overwrites all four flags with the role's
                                    // preset, discarding any manual switch changes. ADMIN and
                                    // MODERATOR enable everything, EDITOR everything except
                                    // pin/delete, MEMBER only chats, and USER nothing.
                                    UserRole.ADMIN -> {
                                        canManageFolders = true
                                        canUploadFiles = true
                                        canManageChats = true
                                        canPinAndDelete = true
                                    }
                                    UserRole.MODERATOR -> {
                                        canManageFolders = true
                                        canUploadFiles = true
                                        canManageChats = true
                                        canPinAndDelete = true
                                    }
                                    UserRole.EDITOR -> {
                                        canManageFolders = true
                                        canUploadFiles = true
                                        canManageChats = true
                                        canPinAndDelete = false
                                    }
                                    UserRole.MEMBER -> {
                                        canManageFolders = false
                                        canUploadFiles = false
                                        canManageChats = true
                                        canPinAndDelete = false
                                    }
                                    UserRole.USER -> {
                                        canManageFolders = false
                                        canUploadFiles = false
                                        canManageChats = false
                                        canPinAndDelete = false
                                    }
                                }
                            },
                            testTag = "role_chip_${role.key}"
                        )
                    }
                }

                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = tokens.borderShadow
                )

                // ── تفاصيل الصلاحيات الدقيقة ──
                Text(
                    text = "الصلاحيات التفصيلية",
                    style = MaterialTheme.typography.labelLarge,
                    color = tokens.textSecondary
                )

                // While ADMIN is selected, the switches show on and are locked even if the stored
                // flags are false. This can happen when the target user was already an admin with
                // false flags.
                val isAdmin = selectedRole == UserRole.ADMIN

                // The effective value is displayed, but onCheckedChange writes only the stored
                // flag. Because the switch is disabled for admins, the two differ only while ADMIN
                // is selected.
                PermissionToggleRow(
                    label = "إدارة المجلدات",
                    checked = isAdmin || canManageFolders,
                    enabled = !isAdmin,
                    onCheckedChange = { canManageFolders = it }
                )

                PermissionToggleRow(
                    label = "رفع الملفات والصور والملاحظات",
                    checked = isAdmin || canUploadFiles,
                    enabled = !isAdmin,
                    onCheckedChange = { canUploadFiles = it }
                )

                PermissionToggleRow(
                    label = "المحادثات والقنوات الدراسية",
                    checked = isAdmin || canManageChats,
                    enabled = !isAdmin,
                    onCheckedChange = { canManageChats = it }
                )

                PermissionToggleRow(
                    label = "التثبيت والحذف",
                    checked = isAdmin || canPinAndDelete,
                    enabled = !isAdmin,
                    onCheckedChange = { canPinAndDelete = it }
                )

                // ── أزرار الإجراء ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) { Text("إلغاء") }
                    Spacer(Modifier.width(8.dp))
                    // Sends the effective values, so choosing ADMIN always reports four true flags
                    // whatever the stored switches hold. Like the profile dialog, this does not
                    // dismiss itself.
                    Button(
                        onClick = {
                            onConfirm(
                                selectedRole,
                                isAdmin || canManageFolders,
                                isAdmin || canUploadFiles,
                                isAdmin || canManageChats,
                                isAdmin || canPinAndDelete
                            )
                        },
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.testTag("save_permissions_button")
                    ) { Text("حفظ الصلاحيات") }
                }
            }
        }
    }
}

/**
 * A stateless label-and-switch row. The caller owns both the checked value and its update, and a
 * disabled Switch does not call onCheckedChange.
 */
@Composable
private fun PermissionToggleRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val tokens = LocalGlassTokens.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets a long label take the remaining width and wrap, so the switch keeps its
        // size at the row's end.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = tokens.textPrimary,
            modifier = Modifier.weight(1f)
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )
    }
}
