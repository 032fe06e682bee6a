package com.example.ui.viewmodel

import android.util.Log

import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

internal class StarterWorkspaceCollector(private val model: GlassDriveViewModel) :
    FlowCollector<UserProfile> {
    /**
     * The profile value itself is unused. A failed check is logged rather than rethrown, so later
     * profiles still trigger it.
     */
    override suspend fun emit(value: UserProfile) {
        try {
            model.repository.ensureStarterWorkspace()
        } catch (e: Exception) {
            Log.w(GlassDriveViewModel.TAG, "Starter workspace check failed: ${e.message}")
        }
    }
}
