/*
 * Keeps downloaded files in an app-private directory, along with a JSON index that describes them,
 * and exposes that index as a StateFlow. The index is read once, when the store is constructed.
 * Each save, copy or remove first does its file work on the IO dispatcher. Then, under one lock,
 * it rebuilds the list, rewrites the JSON and publishes the new list. Entries are keyed by fileId,
 * so saving an existing id replaces its entry, and the list is kept sorted newest first.
 */
package com.example.data.preferences

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class OfflineDownloadsStore(context: Context) {
    private val appContext = context.applicationContext
    private val offlineDir = File(appContext.filesDir, "offline_vault").apply { mkdirs() }
    private val indexFile = File(offlineDir, "offline_index.json")
    private val indexLock = Any()

    /**
     * Property initializers run in declaration order, so indexFile is already set when this runs;
     * the read happens synchronously on whichever thread constructs the store.
     */
    private val _offlineFiles = MutableStateFlow(loadIndexSynchronously())
    val offlineFiles: StateFlow<List<OfflineDownloadedFile>> = _offlineFiles.asStateFlow()

    private fun loadIndexSynchronously(): List<OfflineDownloadedFile> {
        if (!indexFile.exists()) return emptyList()
        return try {
            val raw = indexFile.readText(Charsets.UTF_8)
            if (raw.isBlank()) return emptyList()
            val arr = JSONArray(raw)
            val list = mutableListOf<OfflineDownloadedFile>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val localPath = obj.optString("localPath")
                // Entries with no path, or whose stored file no longer exists, are skipped here;
                // they disappear from the index file only when the next write persists the list.
                if (localPath.isBlank() || !File(localPath).exists()) continue
                // A missing downloadedAtMillis falls back to the load time, which sorts such
                // entries to the top.
                list.add(
                    OfflineDownloadedFile(
                        fileId = obj.optString("fileId"),
                        name = obj.optString("name"),
                        fileType = obj.optString("fileType"),
                        mimeType = obj.optString("mimeType"),
                        sizeBytes = obj.optLong("sizeBytes"),
                        localPath = localPath,
                        noteContent = obj.optString("noteContent"),
                        downloadedAtMillis = obj.optLong("downloadedAtMillis", System.currentTimeMillis())
                    )
                )
            }
            list.sortedByDescending { it.downloadedAtMillis }
        } catch (_: Exception) {
            // Any read or parse failure yields an empty list, and the next save or remove then
            // overwrites the index with only the entries known from then on.
            emptyList()
        }
    }

    private fun persistIndex(list: List<OfflineDownloadedFile>) {
        offlineDir.mkdirs()
        val arr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("fileId", item.fileId)
                put("name", item.name)
                put("fileType", item.fileType)
                put("mimeType", item.mimeType)
                put("sizeBytes", item.sizeBytes)
                put("localPath", item.localPath)
                put("noteContent", item.noteContent)
                put("downloadedAtMillis", item.downloadedAtMillis)
            }
            arr.put(obj)
        }
        // The whole index is rewritten each time; callers invoke this while holding indexLock, so
        // two writers never interleave.
        indexFile.writeText(arr.toString(), Charsets.UTF_8)
    }

    suspend fun saveBytes(
        fileId: String,
        name: String,
        fileType: String,
        mimeType: String,
        bytes: ByteArray,
        noteContent: String = ""
    ): OfflineDownloadedFile = withContext(Dispatchers.IO) {
        offlineDir.mkdirs()
        val safeName = sanitizeFilename(name, fileType, mimeType)
        // For id "42" and name "report.pdf", the path is "42_report.pdf"; saving the same id and
        // name again overwrites those bytes.
        val destFile = File(offlineDir, "${fileId}_$safeName")
        destFile.writeBytes(bytes)
        // sizeBytes takes the larger of the on-disk length and the array length.
        val item = OfflineDownloadedFile(
            fileId = fileId,
            name = name,
            fileType = fileType,
            mimeType = mimeType,
            sizeBytes = destFile.length().coerceAtLeast(bytes.size.toLong()),
            localPath = destFile.absolutePath,
            noteContent = noteContent,
            downloadedAtMillis = System.currentTimeMillis()
        )
        // Reading the current list, replacing the entry, persisting and publishing all happen in
        // one critical section, so concurrent saves cannot drop each other's entries.
        synchronized(indexLock) {
            val next = (_offlineFiles.value.filterNot { it.fileId == fileId } + item)
                .sortedByDescending { it.downloadedAtMillis }
            persistIndex(next)
            _offlineFiles.value = next
        }
        item
    }

    suspend fun copyFile(
        fileId: String,
        name: String,
        fileType: String,
        mimeType: String,
        sourceFile: File,
        noteContent: String = ""
    ): OfflineDownloadedFile = withContext(Dispatchers.IO) {
        offlineDir.mkdirs()
        val safeName = sanitizeFilename(name, fileType, mimeType)
        val destFile = File(offlineDir, "${fileId}_$safeName")
        // When the source already is the destination path, the copy is skipped and the existing
        // file is indexed as is.
        if (sourceFile.absolutePath != destFile.absolutePath) {
            sourceFile.copyTo(destFile, overwrite = true)
        }
        val item = OfflineDownloadedFile(
            fileId = fileId,
            name = name,
            fileType = fileType,
            mimeType = mimeType,
            sizeBytes = destFile.length(),
            localPath = destFile.absolutePath,
            noteContent = noteContent,
            downloadedAtMillis = System.currentTimeMillis()
        )
        synchronized(indexLock) {
            val next = (_offlineFiles.value.filterNot { it.fileId == fileId } + item)
                .sortedByDescending { it.downloadedAtMillis }
            persistIndex(next)
            _offlineFiles.value = next
        }
        item
    }

    suspend fun removeOfflineFile(fileId: String) = withContext(Dispatchers.IO) {
        val existing = _offlineFiles.value.firstOrNull { it.fileId == fileId }
        // A failed delete is swallowed, and the entry is still removed from the index below.
        existing?.localPath?.let { path ->
            runCatching { File(path).delete() }
        }
        synchronized(indexLock) {
            val next = _offlineFiles.value.filterNot { it.fileId == fileId }
            persistIndex(next)
            _offlineFiles.value = next
        }
    }

    private fun sanitizeFilename(name: String, fileType: String, mimeType: String): String {
        // Each character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "my notes" gives "my_notes"; only an empty name falls back to "file".
        val cleaned = name.replace(Regex("[^a-zA-Z0-9._\\-]"), "_").ifBlank { "file" }
        // Any dot counts as an extension, so "v1" gets one added but "v1.2" does not; for name
        // "scan" with mimeType "image/png", the result is "scan.jpg", and a fileType of "note"
        // wins over any mime type.
        if (cleaned.contains('.')) return cleaned
        val ext = when {
            fileType == "note" -> "txt"
            mimeType.contains("pdf", ignoreCase = true) -> "pdf"
            mimeType.startsWith("image/", ignoreCase = true) -> "jpg"
            else -> "bin"
        }
        return "$cleaned.$ext"
    }
}
