/*
 * Sets up the app at launch and renders its whole Compose UI from two stored theme settings. Both
 * settings are read as flows from ThemePreferences, with the dark-glass setting applied to
 * GlassDriveTheme. Both settings and their toggle callbacks are passed to GlassDriveRootApp.
 * Toggles write back through coroutines, and the screen updates when the flows emit the new
 * values.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.Session
import com.example.data.preferences.ThemePreferences
import com.example.ui.theme.GlassDriveTheme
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
            val isDarkGlass by themePrefs.isDarkGlassFlow().collectAsStateWithLifecycle(
                initialValue = true
            )
            val isGridView by themePrefs.isGridViewFlow().collectAsStateWithLifecycle(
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
