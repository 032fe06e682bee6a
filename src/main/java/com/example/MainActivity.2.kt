package com.example

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.auth.AuthScreen
import com.example.ui.auth.authStateFlow
import com.example.ui.auth.currentAppUser
import com.example.ui.splash.AnimatedSplashScreen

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
                onFinished = { showSplash = false }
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
