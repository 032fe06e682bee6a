/*
 * Logs a failed favorites stream and emits an empty set, so collectors fall back to no favorites.
 */
package com.example.ui.viewmodel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesErrorHandler() {
    suspend operator fun invoke(collector: FlowCollector<Set<String>>, error: Throwable) {
        Log.w(GlassDriveViewModel.TAG, "observeFavorites failed: ${error.message}")
        collector.emit(emptySet())
    }
}
