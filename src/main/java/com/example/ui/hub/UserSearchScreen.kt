/*
 * Renders a lookup screen that finds one user by username and shows either a prompt, a loading
 * card, an error, a no-match card or a single profile card. The caller owns both the query text
 * and searchedUsersState: field edits go up through onUserSearchQueryChange with spaces removed,
 * and results change only when the caller passes a new state. For an admin viewer, the profile
 * card's manage button saves that user in local state, which opens AdminPermissionsDialog.
 * Confirming sends the user's uid, the chosen role and four permission flags to
 * onUpdateUserRoleAndPermissions, together with a callback that closes the dialog.
 * SearchedUserProfileCard draws the identity header, then either a primary-admin badge or
 * permission chips, then the optional manage button.
 */
package com.example.ui.hub

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.model.GlassColorKey
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import com.example.ui.components.GlassAvatar
import com.example.ui.components.GlassCard
import com.example.ui.components.GlassPillChip
import com.example.ui.theme.LocalGlassTokens
import com.example.ui.theme.VibrantCyan
import com.example.ui.theme.VibrantPurpleEnd
import com.example.ui.theme.VibrantPurpleStart

/**
 * User search area: looks up a single user by full username (a leading `@` is optional)
 * and shows only that user's profile card.
 */
@Composable
fun UserSearchScreen(
    currentUserProfile: UserProfile?,
    userSearchQuery: String,
    searchedUsersState: UiState<List<UserProfile>>,
    onUserSearchQueryChange: (String) -> Unit,
    onUpdateUserRoleAndPermissions: (
        String,
        UserRole,
        Boolean,
        Boolean,
        Boolean,
        Boolean,
        () -> Unit
    ) -> Unit,
    modifier: Modifier = Modifier
) {
    // Theme tokens that give the text, glass surface and border colors used by the cards and the
    // search field below.
    val colors = LocalGlassTokens.current
    // Used only by the keyboard's search action, which clears focus from the field instead of
    // starting a search, since results already follow the query state.
    val focusManager = LocalFocusManager.current

    // A null current profile compares as not-true, so a viewer whose profile is not loaded counts
    // as non-admin and gets no manage button.
    val isAdmin = currentUserProfile?.isAdmin == true

    // User whose permissions the admin is currently editing (drives AdminPermissionsDialog).
    var managedUserTarget by remember { mutableStateOf<UserProfile?>(null) }

    // The dialog is part of the composition only while a target is set, so setting
    // managedUserTarget to null from either callback removes it.
    if (managedUserTarget != null) {
        // Copying the delegated state into a val lets the dialog and its confirm lambda share one
        // fixed user, and the non-null assertion holds because the check is on the line above.
        val target = managedUserTarget!!
        // Dismissing clears the target at once, but confirming does not. The dialog stays open
        // until the caller invokes the trailing completion lambda, so a caller that never calls it
        // leaves the dialog showing. The four booleans pass through in the order folders, uploads,
        // chats, pin-and-delete, which must match the order of the caller's parameters.
        AdminPermissionsDialog(
            targetUser = target,
            onDismiss = { managedUserTarget = null },
            onConfirm = { newRole, folders, uploads, chats, pinDelete ->
                onUpdateUserRoleAndPermissions(
                    target.uid, newRole, folders, uploads, chats, pinDelete
                ) { managedUserTarget = null }
            }
        )
    }

    // The query is trimmed and a leading `@` is stripped.
    val trimmedQuery = userSearchQuery.trim().removePrefix("@")

    // Only the first result is shown; no list is ever displayed.
    val exactMatches = (searchedUsersState as? UiState.Success)?.data
    // Null when the state is not Success or the list is empty. The first element is used as is,
    // and its username is not compared with the query here, so the caller's list decides who is
    // shown. Before this, the query is trimmed and at most one leading "@" is removed: "  @@sara "
    // becomes "@sara".
    val matchedUser = exactMatches?.firstOrNull()

    // The whole screen scrolls as one column. The 120dp bottom padding lets the last card scroll
    // up past the bottom edge by that amount.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp, 14.dp, 18.dp, 120.dp)
            .testTag("user_search_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // fillMaxWidth comes before widthIn, so the column fills narrow screens but is capped at
        // 600dp on wide ones. On a 900dp-wide window it is 600dp wide and centered by the parent's
        // CenterHorizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 600.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Search block
            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                corner = RoundedCornerShape(28.dp),
                elevated = true,
                innerPadding = PaddingValues(18.dp)
            ) {
                // Stacks the header row above the search field inside the search card.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A 40dp circle filled with a cyan-to-purple gradient, holding a white "@"
                        // icon.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(VibrantCyan, VibrantPurpleStart))),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Rounded.AlternateEmail, null, modifier = Modifier.size(20.dp), tint = Color.White)
                        }
                        // The title and a one-line instruction, both in theme text colors.
                        Column(horizontalAlignment = Alignment.Start) {
                            Text(
                                text = "البحث باليوزر",
                                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                                color = colors.textPrimary
                            )
                            Text(
                                text = "أدخل اليوزر الكامل لعرض المستخدم المطلوب فقط",
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.textSecondary
                            )
                        }
                    }

                    // Full-username field; spaces are removed as the user types.
                    OutlinedTextField(
                        value = userSearchQuery,
                        onValueChange = { newValue ->
                            onUserSearchQueryChange(newValue.replace(" ", ""))
                        },
                        placeholder = { Text("أدخل اليوزر الكامل") },
                        leadingIcon = { Icon(Icons.Rounded.Search, null, tint = colors.textSecondary) },
                        trailingIcon = {
                            if (userSearchQuery.isNotBlank()) {
                                // Shown only while the raw query is not blank. Clearing sends ""
                                // through the same callback, which sends the screen back to the
                                // prompt. Edits typed into the field drop only the plain space
                                // character, and trim later handles other whitespace at the ends.
                                IconButton(onClick = { onUserSearchQueryChange("") }) {
                                    // The close icon has a content description because it is the
                                    // only control here with no visible text.
                                    Icon(Icons.Rounded.Close, contentDescription = "مسح البحث", tint = colors.textSecondary)
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("username_search_input"),
                        // Single line, hides the keyboard on search/enter.
                        singleLine = true,
                        shape = RoundedCornerShape(20.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = colors.glassSurface,
                            unfocusedContainerColor = colors.glassSurface,
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = colors.borderShadow
                        ),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Search
                        ),
                        keyboardActions = KeyboardActions(
                            onSearch = { focusManager.clearFocus() }
                        )
                    )
                }
            }

            // Result block — a prompt is shown until a username is typed.
            if (trimmedQuery.isBlank()) {
                // The prompt depends on the cleaned query, not the raw one. Typing just "@" gives
                // an empty cleaned query, so the prompt stays while the clear button is already
                // visible. Whatever searchedUsersState holds is ignored in this case.
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("user_search_empty_prompt"),
                    corner = RoundedCornerShape(26.dp),
                    elevated = false,
                    innerPadding = PaddingValues(28.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A 64dp circle with a faint cyan fill behind the person-search icon.
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(VibrantCyan.copy(alpha = 0.14f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Rounded.PersonSearch, null, modifier = Modifier.size(32.dp), tint = VibrantCyan)
                        }
                        // The prompt heading, centered to match the column's alignment.
                        Text(
                            text = "ابحث عن طالب أو عضو باليوزر",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                            color = colors.textPrimary
                        )
                        // The secondary line under the heading, in the smaller secondary style.
                        Text(
                            // No list of other accounts is ever shown.
                            text = "لن يظهر أي مستخدم آخر هنا؛ يظهر فقط صاحب اليوزر الذي تبحث عنه.",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary
                        )
                    }
                }
            } else {
                // The result is chosen only by the state type once the query is non-blank. Because
                // this when is a statement, any UiState not matched by these three branches draws
                // nothing here.
                when (searchedUsersState) {
                    is UiState.Loading -> {
                        // A loading card with the loader centered horizontally in a full-width
                        // row.
                        GlassCard(
                            modifier = Modifier.fillMaxWidth(),
                            corner = RoundedCornerShape(26.dp),
                            innerPadding = PaddingValues(28.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                GlassLoader(message = "جاري البحث عن يوزر مطابق...")
                            }
                        }
                    }

                    is UiState.Error -> {
                        // The error branch shows the state's own message text in the theme's error
                        // color, with no retry control.
                        GlassCard(
                            modifier = Modifier.fillMaxWidth(),
                            corner = RoundedCornerShape(24.dp),
                            innerPadding = PaddingValues(20.dp)
                        ) {
                            // searchedUsersState is smart-cast to UiState.Error here, which is why
                            // message can be read directly.
                            Text(
                                text = searchedUsersState.message,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }

                    is UiState.Success -> {
                        // No account with this exact username → only this line is shown.
                        if (matchedUser == null) {
                            // Shown when the search succeeded but returned an empty list. The test
                            // tag lets UI tests tell this apart from the empty prompt.
                            GlassCard(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("user_search_no_match"),
                                corner = RoundedCornerShape(26.dp),
                                innerPadding = PaddingValues(24.dp)
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Uses the cleaned query with one "@" added back, so typing
                                    // "@sara" shows "@sara" rather than "@@sara".
                                    Text(
                                        text = "لا يوجد مستخدم باليوزر @$trimmedQuery",
                                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                                        color = colors.textPrimary,
                                        textAlign = TextAlign.Center
                                    )
                                    // A centered hint line below the no-match heading.
                                    Text(
                                        text = "تأكد من كتابة اليوزر بالكامل بشكل صحيح",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = colors.textSecondary,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        } else {
                            // Exact match → the owner's profile displays right below the input.
                            AnimatedVisibility(
                                visible = true,
                                enter = fadeIn(spring(stiffness = Spring.StiffnessMediumLow)) +
                                        scaleIn(spring(dampingRatio = 0.78f), initialScale = 0.95f),
                                exit = fadeOut()
                            ) {
                                // matchedUser is smart-cast to non-null in this branch. Tapping
                                // manage stores this same profile as the dialog target at the top
                                // of the screen, and the manage button appears only for admin
                                // viewers.
                                SearchedUserProfileCard(
                                    profile = matchedUser,
                                    showAdminManageButton = isAdmin,
                                    onManageClick = { managedUserTarget = matchedUser }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchedUserProfileCard(
    profile: UserProfile,
    showAdminManageButton: Boolean,
    onManageClick: () -> Unit
) {
    // Theme tokens for text colors inside the card.
    val colors = LocalGlassTokens.current

    // Labels keep a fixed order: folders, uploads, chats, pin-and-delete. A profile with only
    // folders and chats enabled gets two chips in that order, and one with none enabled gets an
    // empty list.
    val activePerms = buildList {
        if (profile.effectiveCanManageFolders) add("إدارة المجلدات")
        if (profile.effectiveCanUploadFiles) add("رفع الملفات")
        if (profile.effectiveCanManageChats) add("المحادثات")
        if (profile.effectiveCanPinAndDelete) add("التثبيت والحذف")
    }

    // The uid in the test tag lets tests find the card for a specific user.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("searched_user_card_${profile.uid}"),
        corner = RoundedCornerShape(28.dp),
        elevated = true,
        innerPadding = PaddingValues(20.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header row: avatar + identity
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The avatar name falls back to the bare username, with no "@", when the display
                // name is blank.
                val displayName = profile.displayName.ifBlank { profile.username }
                // isAdmin picks the avatar color: violet for admins, cyan for everyone else.
                val headerColor = if (profile.isAdmin) GlassColorKey.VIOLET else GlassColorKey.CYAN

                // A blank photo URL is passed as null, not as an empty string.
                GlassAvatar(
                    name = displayName,
                    colorKey = headerColor,
                    size = 60.dp,
                    photoUrl = profile.photoUrl.ifBlank { null }
                )

                // weight(1f) gives the text column the width left after the 60dp avatar, so long
                // names cut off with an ellipsis instead of pushing the row wider.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // With a blank display name the title becomes "@username", so the handle
                    // appears both here and on the line below.
                    Text(
                        text = profile.displayName.ifBlank { "@${profile.username}" },
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The handle line, shown in the primary color and cut to one line.
                    Text(
                        text = "@${profile.username}",
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Shows the label of the profile's roleEnum after a fixed prefix.
                    Text(
                        text = "الدور: ${profile.roleEnum.labelAr}",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary
                    )
                }
            }

            // Admin badge or compact permission chips
            if (profile.isPrimaryAdmin) {
                // The primary-admin badge takes the place of the chips, so the permission flags
                // are never listed for a primary admin.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Brush.linearGradient(listOf(VibrantPurpleStart, VibrantPurpleEnd)))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(Icons.Rounded.VerifiedUser, null, modifier = Modifier.size(16.dp), tint = Color.White)
                    Text(
                        "الأدمن الرئيسي",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = Color.White
                    )
                }
            } else if (activePerms.isNotEmpty()) {
                // FlowRow wraps the chips onto new lines when they don't fit one row. It needs an
                // opt-in because it is marked as an experimental layout API.
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Draws one rounded pill per label, with a faint primary tint behind
                    // primary-colored text.
                    activePerms.forEach { permLabel ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) {
                            Text(
                                text = permLabel,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
            }

            // Manage button, shown only when the caller asks for it.
            if (showAdminManageButton) {
                // Adds 2dp on top of the column's 14dp spacing above the button.
                Spacer(modifier = Modifier.height(2.dp))
                // Always drawn as selected. The click goes straight to onManageClick, and the uid
                // in the test tag tells tests which user's button this is.
                GlassPillChip(
                    text = "تعديل الصلاحيات والترقية",
                    selected = true,
                    onClick = onManageClick,
                    testTag = "manage_user_button_${profile.uid}"
                )
            }
        }
    }
}
