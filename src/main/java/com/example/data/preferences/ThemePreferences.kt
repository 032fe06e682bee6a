/*
 * Stores two boolean theme settings, dark glass and grid view, in a Preferences DataStore and
 * exposes each as a Flow. The suspend setters write to the same store, so after each edit both
 * flows re-read from it and emit again.
 */
package com.example.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate keeps one DataStore per file name; DataStore does not allow two active
 * instances for the same file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "theme_preferences")

/**
 * Only responsible for persisting and retrieving theme settings.
 */
class ThemePreferences(private val context: Context) {
    
    private val darkGlassKey = booleanPreferencesKey("is_dark_glass")
    private val gridViewKey = booleanPreferencesKey("is_drive_grid_view")

    // An unset key reads as true, so on first launch dark glass is on.
    val isDarkGlassFlow: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[darkGlassKey] ?: true // Default to dark glass enabled
        }

    // Grid view also reads as true until it is first set.
    val isGridViewFlow: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[gridViewKey] ?: true
        }

    // The edit is an atomic read-modify-write and suspends until the value is written.
    suspend fun setDarkGlass(isDark: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[darkGlassKey] = isDark
        }
    }

    suspend fun setGridView(isGrid: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[gridViewKey] = isGrid
        }
    }
}
