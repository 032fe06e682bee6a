/*
 * Runs a block under a time limit, giving null on timeout.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

private suspend fun withTimeoutOrNullCompat(timeoutMs: Long, block: suspend () -> Unit): Unit? = withTimeoutOrNull(timeoutMs) { block() }
