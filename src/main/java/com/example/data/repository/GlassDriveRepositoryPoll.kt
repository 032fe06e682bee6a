package com.example.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Polls [fetch] forever at the given interval and emits each result.
 * Every attempt records its outcome for [key]; a failed fetch is recorded
 * and the loop carries on after the next wait.
 */
private suspend fun FlowCollector<Any?>.pollLoop(
    fetch: suspend () -> Any?,
    repository: GlassDriveRepository,
    key: String,
    intervalMs: Long
) {
    while (true) {
        var fetched = false
        try {
            val value = fetch()
            // Passing null records this attempt as a success.
            repository.recordSyncFailure(key, null)
            fetched = true
            emit(value)
        } catch (c: CancellationException) {
            // Cancellation is rethrown so the polling coroutine stops; otherwise the Exception
            // branch would record it and the loop would keep running.
            throw c
        } catch (e: Exception) {
            // A failure of the downstream collector is its own and goes back to it.
            if (fetched) throw e
            repository.recordSyncFailure(key, e)
        }
        repository.waitForRetryOrTimeout(intervalMs)
    }
}
