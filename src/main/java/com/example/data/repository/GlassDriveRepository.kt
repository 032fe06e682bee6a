/*
 * Talks to the app's JSON HTTP API and turns its answers into the app's models, offered as suspend
 * calls and polling flows. Every request goes through call, which adds the Session bearer token,
 * throws ApiException on a non-2xx status and runs onUnauthorized on 401; io moves that work onto
 * the IO dispatcher and parses the body. The library, the channel list and each channel's messages
 * are reloaded by endless flow loops. Each loop stores its latest result in shared state, records
 * success or failure in syncErrors under a key, then waits for a timeout, retrySync or that
 * section's refresh signal. Write methods send their change and then fire the matching refresh
 * signal so observers reload early. Downloaded images are cached as files in the app's img folder
 * and reused on later loads.
 */
package com.example.data.repository

import android.content.Context
import android.util.Base64
import com.example.data.Session
import com.example.data.model.ChatMessage
import com.example.data.model.ChatMessageType
import com.example.data.model.DriveFile
import com.example.data.model.DriveFileType
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey
import com.example.data.model.MessageReactions
import com.example.data.model.StudyChannel
import com.example.data.model.Timestamp
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base address of the app API, written without a trailing slash. The JVM system property
 * "api.base" points it elsewhere (e.g. a local stand-in server); it is read on every use.
 */
val API_BASE: String get() = System.getProperty("api.base") ?: "https://app-api.example/api"

/**
 * Each instance keeps its own caches, refresh signals and error map, so flows and writes only
 * affect each other when they go through the same instance.
 */
class GlassDriveRepository(context: Context) {
    internal val appContext = context.applicationContext
    /**
     * Image cache folder, created when the repository is built; library images are stored as
     * <id>.jpg and chat images as chat_<id>.jpg.
     */
    private val imgDir = File(appContext.filesDir, "img").apply { mkdirs() }
    /**
     * Invoked from call on every HTTP 401, before the exception is thrown, on the thread that ran
     * the request (the IO dispatcher for io and login).
     */
    var onUnauthorized: () -> Unit = {}
    /**
     * Maps a sync key (profile, users, library, channels or messages_<channelId>) to a fixed
     * user-facing message; a key is present only while its last load failed.
     */
    private val _syncErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val syncErrors: StateFlow<Map<String, String>> = _syncErrors.asStateFlow()
    /**
     * A signal sent while no loop is suspended in waitForRetryOrTimeout is lost, because the flow
     * keeps no replay; the buffer only lets tryEmit succeed without suspending.
     */
    internal val retrySignal = MutableSharedFlow<Unit>(extraBufferCapacity = 32)

    internal fun recordSyncFailure(key: String, error: Throwable?) {
        // The read-modify-write runs under the instance lock so that concurrent loops cannot drop
        // each other's keys. A null error removes the key; a failure adds the fixed message, which
        // never includes the exception text.
        synchronized(this) {
            _syncErrors.value =
                if (error == null) _syncErrors.value - key
                else _syncErrors.value + (key to "تعذر تحميل البيانات. تأكد من الاتصال ثم حاول مرة أخرى.")
        }
    }
    /**
     * Wakes every polling loop that is waiting at this moment, so all sections reload together.
     */
    fun retrySync() { retrySignal.tryEmit(Unit) }
    internal suspend fun waitForRetryOrTimeout(ms: Long, signal: Flow<*>? = null) {
        // Returns on the timeout or the first signal, whichever comes first, and discards the
        // timeout result. Example: with ms 6000 and a library refresh after 1 s, the loop resumes
        // after about 1 s.
        withTimeoutOrNull(ms) { if (signal == null) retrySignal.first() else merge(retrySignal, signal).first() }
    }

    // ── transport ───────────────────────────────────────────
    private fun call(method: String, path: String, body: JSONObject?): String {
        // A fresh connection is opened per request, and the path is appended straight to API_BASE,
        // so it must start with a slash and carry any query string already encoded.
        val c = (URL("$API_BASE$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 15000; readTimeout = 30000
            // The token is read from Session at call time, so a login or sign-out applies to the
            // next request without rebuilding the repository.
            if (Session.token.isNotEmpty()) setRequestProperty("Authorization", "Bearer ${Session.token}")
            // A body is written only when one is given; GET and DELETE calls pass null and send no
            // Content-Type.
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
        }
        // Reading responseCode sends the request and blocks until the status arrives, within the
        // 15 s connect and 30 s read timeouts.
        val code = c.responseCode
        // errorStream can be null for some failures; the safe calls turn that into an empty
        // string.
        val txt = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
        if (code !in 200..299) {
            // Uses the server's error field when the body is a JSON object that has one; otherwise
            // it uses the literal error, so a non-JSON error page yields error.
            val m = try { JSONObject(txt).optString("error", "error") } catch (e: Exception) { "error" }
            if (code == 401) onUnauthorized()
            throw ApiException(m, code)
        }
        return txt
    }
    /**
     * A blank 2xx body becomes an empty JSONObject, so callers that read optional fields get
     * defaults instead of a parse error.
     */
    internal suspend fun io(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) { val s = call(method, path, body); if (s.isBlank()) JSONObject() else JSONObject(s) }
    /**
     * Downloads raw bytes. Unlike call, it returns null on a non-2xx status and never runs
     * onUnauthorized. Network errors still throw, and the connection is disconnected either way.
     */
    private suspend fun bytes(path: String): ByteArray? = withContext(Dispatchers.IO) {
        val c = (URL("$API_BASE$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 15000; readTimeout = 30000
            if (Session.token.isNotEmpty()) setRequestProperty("Authorization", "Bearer ${Session.token}")
        }
        try { if (c.responseCode !in 200..299) null else c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
    }
    private suspend fun withTimeoutOrNullCompat(ms: Long, block: suspend () -> Unit) {
        withTimeoutOrNull(ms) { block() }
    }

    // ── auth ─────────────────────────────────────────────────
    suspend fun login(username: String, password: String): JSONObject = withContext(Dispatchers.IO) {
        // Returns the parsed response without checking its fields. Only the username is trimmed,
        // so spaces in the password are sent unchanged.
        JSONObject(call("POST", "/login", JSONObject().put("username", username.trim()).put("password", password)))
    }

    // ── helpers ──────────────────────────────────────────────
    private fun ts(o: JSONObject, k: String): Timestamp? =
        if (o.has(k) && !o.isNull(k) && o.optLong(k) > 0) Timestamp.ofMillis(o.optLong(k)) else null
    /**
     * A missing key and an explicit JSON null both return d; any other value is converted to text
     * by optString.
     */
    private fun str(o: JSONObject, k: String, d: String = "") = if (o.isNull(k)) d else o.optString(k, d)
    /**
     * Cold flow: each collector runs its own endless loop, so two collectors of one observe call
     * make two request streams. A failed load emits nothing, so the collector keeps its last
     * value. Example with every 30000: a failure at t=0 records the key, and the next try comes at
     * 30 s or on retrySync.
     */
    private fun <T> poll(key: String, every: Long, load: suspend () -> T): Flow<T> = flow {
        while (true) {
            val value = try {
                load().also { recordSyncFailure(key, null) }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the collector ends the loop instead of being
                // recorded as a sync failure.
                throw e
            } catch (e: Exception) {
                recordSyncFailure(key, e)
                null
            }
            // A load that returns null is also skipped.
            if (value != null) emit(value)
            waitForRetryOrTimeout(every)
        }
    }

    // ── users ────────────────────────────────────────────────
    internal fun parseUser(o: JSONObject) = UserProfile(
        o.optString("id"), o.optString("id"), "", o.optString("displayName"), o.optString("username"),
        o.optString("loginUsername"), o.optString("username").lowercase(), str(o, "photoUrl"),
        str(o, "role", UserRole.ADMIN.key),
        o.optBoolean("canManageFolders", true),
        o.optBoolean("canUploadFiles", true),
        o.optBoolean("canManageChats", true),
        o.optBoolean("canPinAndDelete", true),
        ts(o, "createdAt"), ts(o, "updatedAt")
    )
    suspend fun ensureCurrentUserProfile(): UserProfile = parseUser(io("GET", "/me"))
    /**
     * userId is not used; the profile always comes from /me, so it follows the token in Session.
     */
    fun observeCurrentUserProfile(userId: String = ""): Flow<UserProfile> = poll("profile", 30000) { parseUser(io("GET", "/me")) }
    fun observeAllUsers(userId: String = ""): Flow<List<UserProfile>> = poll("users", 30000) {
        // A response without a users array gives an empty list rather than an error.
        io("GET", "/users").optJSONArray("users")?.let { a -> (0 until a.length()).map { parseUser(a.getJSONObject(it)) } } ?: emptyList()
    }
    fun searchUsersByUsername(query: String, userId: String = ""): Flow<List<UserProfile>> = flow {
        searchUsersByUsername(this@GlassDriveRepository, query)
    }
    suspend fun isUsernameAvailable(rawUsername: String): Boolean {
        // Uses the same normalisation as the companion checks, dropping surrounding spaces and one
        // leading @ before URL-encoding. The result is true only when both valid and available are
        // true; a missing field counts as false.
        val clean = rawUsername.trim().removePrefix("@")
        val result = io("GET", "/users/username-available?username=" + URLEncoder.encode(clean, "UTF-8"))
        return result.optBoolean("valid") && result.optBoolean("available")
    }
    suspend fun updateOwnProfile(displayName: String, rawUsername: String) {
        // The display name is trimmed and cut to 80 chars; the retrySync afterwards makes the
        // profile and user polls reload at once.
        io("PATCH", "/me", JSONObject().put("displayName", displayName.trim().take(80))
            .put("username", rawUsername.trim().removePrefix("@")))
        retrySync()
    }
    suspend fun updateUserRoleAndPermissions(targetUid: String, role: UserRole,
        canManageFolders: Boolean, canUploadFiles: Boolean, canManageChats: Boolean, canPinAndDelete: Boolean) {
        // The request always carries the role and all four flags together.
        io("PATCH", "/users/$targetUid", JSONObject().put("role", role.key)
            .put("canManageFolders", canManageFolders).put("canUploadFiles", canUploadFiles)
            .put("canManageChats", canManageChats).put("canPinAndDelete", canPinAndDelete))
    }

    // ── files & folders ──────────────────────────────────────
    private val libState = MutableStateFlow<Lib?>(null)
    /**
     * Keys have the form <itemType>_<itemId>, for example folder_42 or file_7. The set is filled
     * by loadLibrary and updated locally by setFavorite.
     */
    private val favState = MutableStateFlow<Set<String>>(emptySet())
    class Lib(val folders: List<DriveFolder>, val files: List<DriveFile>)
    /**
     * Fired by library writes to cut the library loop's wait short.
     */
    private val libRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    /**
     * observeFolders and observeFiles both map this one flow, but it is cold, so each collector
     * runs its own loop and all loops share libState. After a failed load the last good library is
     * emitted again, so observers keep their data; before the first success nothing is emitted.
     */
    private val libFlow: Flow<Lib> = flow {
        while (true) {
            try {
                loadLibrary()
                recordSyncFailure("library", null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordSyncFailure("library", e)
            }
            libState.value?.let { emit(it) }
            // Waits 6 s, or less on retrySync or refreshLib.
            waitForRetryOrTimeout(6000, libRefresh)
        }
    }
    private suspend fun loadLibrary() {
        // Always fetches the full state from since=0 and rebuilds both lists instead of merging
        // changes.
        val o = io("GET", "/sync?since=0")
        val fo = o.optJSONArray("folders") ?: JSONArray()
        val items = o.optJSONArray("items") ?: JSONArray()
        val folders = (0 until fo.length()).map { val x = fo.getJSONObject(it)
            // getString makes a folder without an id throw, which fails the whole load and keeps
            // the previous library. Only the part of colorKey before the first | is kept, so
            // "abc|def" becomes "abc".
            DriveFolder(x.getString("id"), str(x, "createdBy"),
                x.optString("name"), str(x, "parentId", DriveFolder.ROOT_FOLDER_ID),
                str(x, "subjectTag", "عام"),
                str(x, "colorKey", GlassColorKey.SAPPHIRE.key).substringBefore('|'), false,
                ts(x, "createdAt"), ts(x, "updatedAt")) }
        // Kinds image and note map to their own types; any other kind, including a missing one,
        // becomes a link.
        val files = (0 until items.length()).map { val x = items.getJSONObject(it); val id = x.getString("id")
            val kind = x.optString("kind")
            // Size and local path come from the cached file when it exists, otherwise 0 and empty.
            val cached = File(imgDir, "$id.jpg")
            DriveFile(id = id, userId = str(x, "createdBy"), folderId = str(x, "folderId", DriveFolder.ROOT_FOLDER_ID),
                name = x.optString("title"),
                fileType = if (kind == "image") DriveFileType.IMAGE.key else if (kind == "note") DriveFileType.NOTE.key else DriveFileType.LINK.key,
                mimeType = if (kind == "image") "image/jpeg" else if (kind == "link") "text/uri-list" else "text/plain",
                sizeBytes = if (cached.exists()) cached.length() else 0,
                localUri = if (cached.exists()) cached.absolutePath else "",
                remoteUrl = if (kind == "link") str(x, "url") else "",
                noteContent = str(x, "body"), isStarred = false,
                createdAt = ts(x, "createdAt"), updatedAt = ts(x, "updatedAt")) }
        (0 until items.length()).map { items.getJSONObject(it) }.forEach { x -> val id = x.getString("id")
            // Only images not yet cached are downloaded, one after another, after the list is
            // built. A failed or non-2xx download is skipped silently and tried again on the next
            // load, since the file still does not exist.
            if (x.optBoolean("hasImage") && !File(imgDir, "$id.jpg").exists())
                try { bytes("/items/$id/image")?.let { File(imgDir, "$id.jpg").writeBytes(it) } } catch (_: Exception) {} }
        // This second pass picks up the images just downloaded. Only IMAGE items are updated;
        // other kinds keep what the first pass set.
        val resolved = files.map { f ->
            val cached = File(imgDir, "${f.id}.jpg")
            if (f.fileType == DriveFileType.IMAGE.key && cached.exists())
                f.copy(sizeBytes = cached.length(), localUri = cached.absolutePath) else f
        }
        // Published before favourites load, so a favourites failure cannot hide the library.
        libState.value = Lib(folders, resolved)
        // Any exception here is swallowed and leaves favState as it was.
        runCatching {
            val fa = io("GET", "/favorites").optJSONArray("favorites") ?: JSONArray()
            favState.value = (0 until fa.length()).map { val x = fa.getJSONObject(it)
                x.optString("itemType") + "_" + x.optString("itemId") }.toSet()
        }
    }
    private fun refreshLib() { libRefresh.tryEmit(Unit) }

    fun observeFolders(userId: String = ""): Flow<List<DriveFolder>> = libFlow.map { it.folders }
    fun observeFiles(userId: String = ""): Flow<List<DriveFile>> = libFlow.map { it.files }
    /**
     * A state flow over the cached set. It changes only when a library load or setFavorite runs
     * and does no polling of its own.
     */
    fun observeFavorites(userId: String = ""): Flow<Set<String>> = favState.asStateFlow()

    suspend fun setFavorite(itemId: String, itemType: String, isFavorite: Boolean) {
        io("PUT", "/favorites", JSONObject().put("itemId", itemId).put("itemType", itemType).put("isFavorite", isFavorite))
        // The local set changes only after the server call succeeds, since a failure throws first.
        // Example: isFavorite true with itemType file and id 7 adds file_7.
        val k = "${itemType}_$itemId"; favState.value = if (isFavorite) favState.value + k else favState.value - k
    }
    suspend fun ensureStarterWorkspace() { }
    suspend fun createFolder(name: String, parentId: String, subjectTag: String, colorKey: GlassColorKey): String {
        // A blank parent becomes the root folder id and a blank tag becomes the fixed default tag.
        // The name is cut to 80 chars and the tag to 40, both after trimming. Returns the new id,
        // or empty if the response has none.
        val r = io("POST", "/folders", JSONObject().put("name", name.trim().take(80))
            .put("parentId", parentId.ifBlank { DriveFolder.ROOT_FOLDER_ID }).put("colorKey", colorKey.key)
            .put("subjectTag", subjectTag.trim().ifBlank { "عام" }.take(40)))
        refreshLib(); return r.optString("id")
    }
    suspend fun renameFolder(folderId: String, newName: String, subjectTag: String, colorKey: GlassColorKey) {
        io("PATCH", "/folders/$folderId", JSONObject().put("name", newName.trim().take(80))
            .put("subjectTag", subjectTag.trim().ifBlank { "عام" }.take(40)).put("colorKey", colorKey.key))
        refreshLib()
    }
    /**
     * Stars are stored as favourites and not on the folder record, so isStarred on loaded folders
     * stays false.
     */
    suspend fun toggleFolderStar(folderId: String, isStarred: Boolean) = setFavorite(folderId, "folder", isStarred)
    suspend fun deleteFolder(folderId: String) { io("DELETE", "/folders/$folderId"); refreshLib() }
    suspend fun createFile(folderId: String, name: String, fileType: DriveFileType, mimeType: String, sizeBytes: Long, localUri: String,
                           thumbnailBase64: String = "", noteContent: String = "", payloadBase64: String = "", r2ObjectKey: String = "", remoteUrl: String = ""): String {
        // The title is trimmed and cut to 160 chars, and a blank folder means root.
        val b = JSONObject().put("folderId", folderId.ifBlank { DriveFolder.ROOT_FOLDER_ID }).put("title", name.trim().take(160))
        when (fileType) { DriveFileType.NOTE -> b.put("kind", "note").put("body", noteContent.take(5000))
            // Images send the full payload when one is given and fall back to the thumbnail
            // otherwise. Any type other than NOTE and IMAGE is stored as a link with remoteUrl.
            // sizeBytes, mimeType, localUri and r2ObjectKey are not sent.
            DriveFileType.IMAGE -> b.put("kind", "image").put("imageB64", payloadBase64.ifBlank { thumbnailBase64 })
            else -> b.put("kind", "link").put("url", remoteUrl) }
        val r = io("POST", "/items", b); refreshLib(); return r.optString("id")
    }
    /**
     * Null when the item has no image or the server answers with a non-2xx status; NO_WRAP gives a
     * single line without breaks.
     */
    suspend fun fetchFilePayloadBase64(fileId: String): String? =
        bytes("/items/$fileId/image")?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    suspend fun updateFileDetails(fileId: String, name: String, noteContent: String) {
        // Both fields are sent every time; the note body is cut to 5000 chars but not trimmed.
        io("PATCH", "/items/$fileId", JSONObject().put("title", name.trim().take(160)).put("body", noteContent.take(5000)))
        refreshLib()
    }
    suspend fun toggleFileStar(fileId: String, isStarred: Boolean) = setFavorite(fileId, "file", isStarred)
    /**
     * targetFolderId is sent as given, without the blank-to-root mapping used when creating items.
     */
    suspend fun moveFile(fileId: String, targetFolderId: String) { io("PATCH", "/items/$fileId", JSONObject().put("folderId", targetFolderId)); refreshLib() }
    /**
     * The cached image is deleted only after the server delete succeeds; File.delete just returns
     * false when no file exists.
     */
    suspend fun deleteFile(fileId: String) { io("DELETE", "/items/$fileId"); File(imgDir, "$fileId.jpg").delete(); refreshLib() }

    // ── study channels ───────────────────────────────────────
    private fun parseChannel(x: JSONObject) = StudyChannel(
        x.getString("id"), str(x, "createdBy"), x.optString("title"),
        str(x, "subtitle"), str(x, "category", "عام"),
        str(x, "avatarColor", GlassColorKey.CYAN.key), str(x, "iconKey"),
        str(x, "iconBase64"),
        x.optBoolean("allowMembersSend"), x.optBoolean("allowMembersMedia"),
        x.optBoolean("isPinned"), str(x, "lastMessageText"),
        str(x, "lastMessageType", "empty"),
        str(x, "pinnedMessageText"), x.optLong("messageCount"), 0L,
        ts(x, "createdAt"), ts(x, "updatedAt"))

    /**
     * Null until the first successful load, which keeps chFlow from emitting an empty list before
     * data arrives.
     */
    private val chState = MutableStateFlow<List<StudyChannel>?>(null)
    /**
     * Maps a channel id to the number of messages read, merged from server and local marks in
     * loadChannels.
     */
    private val readState = MutableStateFlow<Map<String, Long>>(emptyMap())
    private val chRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    /**
     * Same loop as the library flow, with its own 5 s wait and chRefresh signal; the last good
     * list is emitted again after a failure.
     */
    private val chFlow: Flow<List<StudyChannel>> = flow {
        while (true) {
            try {
                loadChannels()
                recordSyncFailure("channels", null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordSyncFailure("channels", e)
            }
            chState.value?.let { emit(it) }
            waitForRetryOrTimeout(5000, chRefresh)
        }
    }
    private suspend fun loadChannels() {
        val a = io("GET", "/channels").optJSONArray("channels") ?: JSONArray()
        val list = (0 until a.length()).map { parseChannel(a.getJSONObject(it)) }
        // Example of the merge below: server 3, local 5 and count 8 give 5; server 3, local 9 and
        // count 8 give 8; server 6 and count 4 cap at 6, so the server value is never lowered.
        // Channels missing from the response drop out of the map.
        val rs = HashMap<String, Long>()
        (0 until a.length()).forEach { val o = a.getJSONObject(it); rs[o.getString("id")] = o.optLong("lastReadCount") }
        // keep the higher of server and local read counts, capped at the channel's message count
        readState.value = rs.mapValues { (k, v) ->
            maxOf(v, readState.value[k] ?: 0L).coerceAtMost(maxOf(v, list.find { it.id == k }?.messageCount ?: v)) }
        // Set after readState, so read counts are published before the list they belong to.
        chState.value = list
    }
    private fun refreshCh() { chRefresh.tryEmit(Unit) }

    fun observeChannels(userId: String = ""): Flow<List<StudyChannel>> = chFlow
    fun observeChannelReads(userId: String = ""): Flow<Map<String, Long>> = readState.asStateFlow()

    suspend fun createChannel(title: String, subtitle: String, category: String, avatarColor: GlassColorKey,
        iconKey: String = "", iconBase64: String = "", allowMembersSend: Boolean = false,
        allowMembersMedia: Boolean = false): String {
        // allowMembersMedia is sent true only when sending is also allowed, and icon data is cut
        // to 120,000 chars.
        val r = io("POST", "/channels", JSONObject().put("title", title.trim().take(80))
            .put("subtitle", subtitle.trim().take(120)).put("category", category.trim().ifBlank { "عام" }.take(40))
            .put("avatarColor", avatarColor.key).put("iconKey", iconKey.trim().take(40))
            .put("iconBase64", iconBase64.take(120_000)).put("allowMembersSend", allowMembersSend)
            .put("allowMembersMedia", allowMembersSend && allowMembersMedia))
        refreshCh(); return r.optString("id")
    }
    suspend fun updateChannelIcon(channelId: String, avatarColor: GlassColorKey, iconKey: String, iconBase64: String) {
        io("PATCH", "/channels/$channelId", JSONObject().put("avatarColor", avatarColor.key)
            .put("iconKey", iconKey.trim().take(40)).put("iconBase64", iconBase64.take(120_000)))
        refreshCh()
    }
    suspend fun updateChannelPermissions(channelId: String, allowMembersSend: Boolean, allowMembersMedia: Boolean) {
        // Media is again allowed only together with sending.
        io("PATCH", "/channels/$channelId", JSONObject().put("allowMembersSend", allowMembersSend)
            .put("allowMembersMedia", allowMembersSend && allowMembersMedia))
        refreshCh()
    }
    suspend fun toggleChannelPin(channelId: String, isPinned: Boolean) { io("PATCH", "/channels/$channelId", JSONObject().put("isPinned", isPinned)); refreshCh() }
    suspend fun deleteChannel(channelId: String) { io("DELETE", "/channels/$channelId"); refreshCh() }
    suspend fun markChannelAsRead(channelId: String, messageCount: Long) {
        // The local count is set first so the unread badge clears before the request. If the
        // request fails, the local value stays, and loadChannels keeps it because it takes the
        // higher count. Negative counts become 0.
        readState.value = readState.value + (channelId to messageCount.coerceAtLeast(0))
        io("PUT", "/channels/$channelId/read", JSONObject().put("lastReadCount", messageCount.coerceAtLeast(0)))
    }
    suspend fun syncChannelPreview(channelId: String, lastMessageText: String, lastMessageType: String, pinnedMessageText: String) {
    }

    // ── messages ─────────────────────────────────────────────
    private fun parseMessage(x: JSONObject, channelId: String): ChatMessage {
        // Reactions map each key of the JSON object to its string value; toggleMessageReaction
        // looks them up by user id. A missing reactions object gives an empty map.
        val rx = x.optJSONObject("reactions"); val rm = HashMap<String, String>()
        rx?.keys()?.forEach { rm[it] = rx.optString(it) }
        // messageType takes priority over kind; with neither present the message is text.
        val kind = str(x, "messageType", str(x, "kind", "text"))
        return ChatMessage(id = x.getString("id"), channelId = channelId, userId = str(x, "authorId"),
            senderName = str(x, "senderName"), messageType = kind, text = str(x, "text"),
            attachmentName = str(x, "attachmentName"), attachmentMime = str(x, "attachmentMime"),
            attachmentSizeBytes = x.optLong("attachmentSizeBytes"),
            attachmentLocalUri = File(imgDir, "chat_${x.getString("id")}.jpg").takeIf { it.exists() }?.absolutePath ?: "",
            remoteUrl = str(x, "remoteUrl"), thumbnailBase64 = str(x, "thumbnailBase64"),
            replyToMessageId = str(x, "replyToId"), replyToPreview = str(x, "replyToPreview"),
            isPinned = x.optBoolean("isPinned"), reactions = rm,
            createdAt = ts(x, "createdAt"), updatedAt = ts(x, "updatedAt"))
    }
    /**
     * Per-channel cache: cursor is the updatedAfter value for the next fetch, map keeps messages
     * by id in insertion order, and mutex stops two drains of one channel from interleaving.
     */
    private class MsgBox { var cursor = 0L; val map = LinkedHashMap<String, ChatMessage>(); val mutex = Mutex() }
    /**
     * Boxes stay after a flow stops, so a new observer starts from the cached messages and cursor.
     */
    private val boxes = ConcurrentHashMap<String, MsgBox>()
    /**
     * Carries a channel id, and each message loop reacts only to its own id.
     */
    private val msgRefresh = MutableSharedFlow<String>(extraBufferCapacity = 16)
    private suspend fun drainMessages(channelId: String) {
        val box = boxes.getOrPut(channelId) { MsgBox() }
        box.mutex.withLock {
            // pages are fetched with a local cursor; the stored cursor only moves once the last page is in
            var cursor = box.cursor
            // Example: stored cursor 100; the first page says hasMore with nextCursor 150, the
            // second page (updatedAfter=150) has no more and serverTime 200, so the stored cursor
            // becomes 200. If a page throws, the stored cursor stays 100, but messages already put
            // in the map remain.
            while (true) {
                val res = io("GET", "/channels/$channelId/messages?updatedAfter=$cursor")
                val a = res.optJSONArray("messages") ?: JSONArray()
                for (i in 0 until a.length()) { val x = a.getJSONObject(i)
                    if (x.optBoolean("hasImage")) { val f = File(imgDir, "chat_${x.getString("id")}.jpg")
                        // The image is downloaded before the message is parsed, so parseMessage
                        // finds the cache file and sets attachmentLocalUri. A null download leaves
                        // it empty until a later fetch that includes the message again.
                        if (!f.exists()) bytes("/channels/$channelId/messages/${x.getString("id")}/image")?.let { f.writeBytes(it) } }
                    // A message with the same id replaces the older copy and keeps its place in
                    // the map.
                    box.map[x.getString("id")] = parseMessage(x, channelId) }
                res.optJSONArray("deleted")?.let { for (i in 0 until it.length()) box.map.remove(it.getString(i)) }
                if (res.optBoolean("hasMore")) { cursor = res.optLong("nextCursor", cursor); continue }
                // The stored cursor never moves backwards; it takes the largest of its old value,
                // serverTime and nextCursor.
                box.cursor = maxOf(box.cursor, res.optLong("serverTime", cursor), res.optLong("nextCursor", cursor)); break
            }
        }
    }
    /**
     * Cold like the other loops. After a failed drain the cached messages are still emitted, so
     * the first emission can be an empty list.
     */
    fun observeMessages(channelId: String, userId: String = ""): Flow<List<ChatMessage>> = flow {
        val box = boxes.getOrPut(channelId) { MsgBox() }
        while (true) {
            try {
                drainMessages(channelId)
                recordSyncFailure("messages_$channelId", null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordSyncFailure("messages_$channelId", e)
            }
            // Sorted by creation time, then by id; messages without createdAt count as 0 and come
            // first.
            emit(box.map.values.sortedWith(compareBy<ChatMessage> { it.createdAt?.toDate()?.time ?: 0L }.thenBy { it.id }))
            // Waits up to 4 s, or until retrySync or a write to this channel.
            waitForRetryOrTimeout(4000, msgRefresh.filter { it == channelId })
        }
    }
    suspend fun fetchMessageImageBase64(channelId: String, messageId: String): String? =
        bytes("/channels/$channelId/messages/$messageId/image")?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    suspend fun sendMessage(channelId: String, text: String, senderName: String = "", messageType: ChatMessageType = ChatMessageType.TEXT,
        attachmentName: String = "", attachmentMime: String = "", attachmentSizeBytes: Long = 0,
        attachmentLocalUri: String = "", thumbnailBase64: String = "", replyToMessageId: String = "",
        replyToPreview: String = "", r2ObjectKey: String = "",
        remoteUrl: String = ""): String {
        // The text is trimmed, and IMAGE messages send thumbnailBase64 as their image. Other
        // optional fields are sent only when not blank, while attachmentSizeBytes is always sent.
        val b = JSONObject().put("kind", messageType.key).put("text", text.trim())
        if (messageType == ChatMessageType.IMAGE) b.put("imageB64", thumbnailBase64)
        if (attachmentName.isNotBlank()) b.put("attachmentName", attachmentName)
        if (attachmentMime.isNotBlank()) b.put("attachmentMime", attachmentMime)
        b.put("attachmentSizeBytes", attachmentSizeBytes)
        if (remoteUrl.isNotBlank()) b.put("remoteUrl", remoteUrl)
        // The reply preview is cut to 300 chars.
        if (replyToMessageId.isNotBlank()) b.put("replyToId", replyToMessageId).put("replyToPreview", replyToPreview.take(300))
        val r = io("POST", "/channels/$channelId/messages", b)
        // Refreshes this channel's messages and also the channel list, whose preview and message
        // count come from the server.
        msgRefresh.tryEmit(channelId); refreshCh()
        return r.optString("id")
    }
    suspend fun pinMessageInChannel(channelId: String, messageId: String, isPinned: Boolean, previewText: String) {
        io("PATCH", "/channels/$channelId/messages/$messageId", JSONObject().put("isPinned", isPinned))
        msgRefresh.tryEmit(channelId); refreshCh()
    }
    suspend fun unpinAllMessagesInChannel(channelId: String) {
        io("POST", "/channels/$channelId/unpin-all"); msgRefresh.tryEmit(channelId); refreshCh()
    }
    suspend fun toggleMessageReaction(channelId: String, messageId: String, emoji: String) {
        // Unsupported emoji are rejected before any request is made.
        if (emoji !in MessageReactions.SUPPORTED) throw IllegalArgumentException("الرمز التعبيري غير مدعوم")
        // Reads the current user's reaction from the local cache. When it equals emoji, JSON null
        // is sent to clear it; otherwise the new emoji is set.
        val mine = Session.userId.value; val cur = boxes[channelId]?.map?.get(messageId)?.reactions?.get(mine)
        io("PATCH", "/channels/$channelId/messages/$messageId",
            JSONObject().put("reaction", if (cur == emoji) JSONObject.NULL else emoji))
        msgRefresh.tryEmit(channelId)
    }
    suspend fun deleteMessage(channelId: String, messageId: String) {
        io("DELETE", "/channels/$channelId/messages/$messageId")
        // Removed locally at once, so the next emission drops it even before the server lists it
        // as deleted.
        boxes[channelId]?.map?.remove(messageId); msgRefresh.tryEmit(channelId); refreshCh()
    }

    // ── formatting helpers ───────────────────────────────────
    fun formatChannelPreview(message: ChatMessage?): String {
        if (message == null) return ""
        val type = ChatMessageType.fromKey(message.messageType)
        return when {
            // Non-blank text wins; otherwise a fixed label for video, image or file is used,
            // checked in that order, else empty. The result is at most 300 chars.
            message.text.isNotBlank() -> message.text.trim().take(300)
            message.isVideoAttachment() -> "فيديو"; type == ChatMessageType.IMAGE -> "صورة"
            type == ChatMessageType.FILE -> "ملف"; else -> ""
        }.take(300)
    }
    fun formatNotificationPreview(message: ChatMessage?): String {
        if (message == null) return ""
        val type = ChatMessageType.fromKey(message.messageType)
        // Unlike the channel preview, image and file attachments on the message also produce a
        // label, and the label is joined to any text with " • ".
        val label = when {
            message.isVideoAttachment() -> "فيديو"
            message.isImageAttachment() || type == ChatMessageType.IMAGE -> "صورة"
            type == ChatMessageType.FILE || message.attachmentName.isNotBlank() -> "ملف"
            else -> ""
        }
        return when {
            label.isNotBlank() && message.text.isNotBlank() -> "$label • ${message.text.trim()}"
            label.isNotBlank() -> label
            else -> message.text.trim()
        }.take(300)
    }
    companion object {
        /**
         * Allows 2 to 40 characters, none of them whitespace or @, checked after trimming and
         * removing one leading @.
         */
        val USERNAME_REGEX = Regex("^[^\\s@]{2,40}$")
        private val ALLOWED_CHARS_REGEX = Regex("^[^\\s@]+$")
        fun isValidUsernameFormat(rawUsername: String) = USERNAME_REGEX.matches(rawUsername.trim().removePrefix("@"))
        /**
         * Like the format check but without the length limit; empty input gives false.
         */
        fun hasOnlyAllowedUsernameChars(rawUsername: String): Boolean {
            val c = rawUsername.trim().removePrefix("@")
            return c.isNotEmpty() && ALLOWED_CHARS_REGEX.matches(c)
        }
        fun isValidUsernameLength(rawUsername: String): Boolean =
            rawUsername.trim().removePrefix("@").length in 2..40
        /**
         * Builds a new repository from the context for one request. It shares no caches or sync
         * state with other instances, and its onUnauthorized does nothing.
         */
        suspend fun checkUsernameAvailabilityDirect(context: Context, rawUsername: String): Boolean =
            GlassDriveRepository(context).isUsernameAvailable(rawUsername)
        fun suggestAlternativeUsernames(rawUsername: String): List<String> {
            val clean = rawUsername.trim().removePrefix("@")
            // Appends _1, _2 and _3, shortening the base so each result stays within 40 chars,
            // then drops results equal to the input or failing the format check. Example: "ab"
            // gives ab_1, ab_2 and ab_3, while input containing a space gives none.
            return listOf("_1", "_2", "_3").map { clean.take(40 - it.length) + it }
                .filter { it != clean && isValidUsernameFormat(it) }
        }
    }
}
