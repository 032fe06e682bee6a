package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.withTimeoutOrNull

// Resumes on the first retry signal, or on the first emission of the extra signal when one is given.
private suspend fun waitForRetryOrTimeout(timeoutMs: Long, signal: Flow<*>?, repo: GlassDriveRepository) {
    // Reaching timeoutMs ends the wait with null instead of throwing, so the caller continues
    // either way.
    withTimeoutOrNull<Unit>(timeoutMs) {
        if (signal == null) repo.retrySignal.first() else merge(repo.retrySignal.map { }, signal.map { }).first()
    }
}
