/*
 * Looks up one user by exact username and emits a list of zero or one profiles. Blank input emits
 * an empty list without any request, a 404 also gives an empty list, and any other API error goes
 * back to the collector.
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import java.net.URLEncoder
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal suspend fun FlowCollector<List<UserProfile>>.searchUsersByUsername(repository: GlassDriveRepository, query: String) {
    // For example, "  @Alice " becomes "alice"; only one leading @ is removed.
    val clean = query.trim().removePrefix("@").lowercase()
    if (clean.isBlank()) {
        emit(emptyList())
        return
    }
    try {
        val data = repository.io(
            "GET",
            "/users/lookup?username=${URLEncoder.encode(clean, "UTF-8")}"
        ) as JSONObject
        emit(listOf(repository.parseUser(data)))
    } catch (e: ApiException) {
        // An unknown username yields an empty result.
        if (e.status != 404) throw e
        emit(emptyList())
    }
}
