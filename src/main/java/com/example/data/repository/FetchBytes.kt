/*
 * Performs an authenticated request to API_BASE plus path on the IO dispatcher and returns the
 * response body as bytes.
 */
package com.example.data.repository

import com.example.data.Session
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bytes(path: String): ByteArray? = withContext(Dispatchers.IO) {
    val conn = URL("$API_BASE$path").openConnection() as HttpURLConnection
    // The token is read on each call, so every request uses the current Session.token.
    conn.setRequestProperty("Authorization", "Bearer ${Session.token}")
    // Only a 2xx response yields content; anything else gives null
    try {
        if (conn.responseCode in 200..299) conn.inputStream.use { it.readBytes() } else null
    } finally {
        // Runs even when reading throws, so the connection is released while the exception still
        // propagates.
        conn.disconnect()
    }
}
