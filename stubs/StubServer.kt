/*
 * Stand-in for the app's own HTTP API server (the one API_BASE in
 * com.example.data.repository.GlassDriveRepository points at), which can't be had here.
 * It serves, under /api, every call GlassDriveRepository and the sign-in screen make, doing the
 * work in an in-memory store: accounts come from stubs/accounts.json (path overridable with the
 * system property "stub.accounts"), sign-in hands out bearer tokens, and every other call needs
 * one (401 otherwise). Start it on its own with main(port), or in-process from a test with
 * StubServer.start() on a free port, then point the app at it with -Dapi.base=<baseUrl>.
 * The JVM's HttpURLConnection refuses PATCH, which Android's accepts, so start() lets PATCH
 * through in the JVM that runs the app's code.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * An in-memory HTTP API for tests, built on the JDK HttpServer. Each request is handled under the
 * StubStore lock, so requests never interleave. route() first matches a method-and-path key in
 * which the id segments (second and fourth) become "*", then checks the bearer token for
 * everything except login. Every write stamps updatedAt from tick(), and deletions are recorded
 * with their own tick. That lets GET /sync and the paged message fetch return only changes newer
 * than a client's cursor. refresh() keeps each channel's count, last message and pinned text in
 * step after every change to its messages.
 */
class ApiError(val status: Int, val code: String) : Exception(code)

/** The server's whole state; every object carries exactly the wire field names. Guard with synchronized(store). */
class StubStore(accounts: JSONArray) {
    val users = LinkedHashMap<String, JSONObject>()
    val passwords = HashMap<String, String>()
    val tokens = HashMap<String, String>()
    val folders = LinkedHashMap<String, JSONObject>()
    val items = LinkedHashMap<String, JSONObject>()
    val images = HashMap<String, ByteArray>()
    val favorites = HashMap<String, MutableSet<String>>()
    val channels = LinkedHashMap<String, JSONObject>()
    val messages = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val deleted = HashMap<String, MutableMap<String, Long>>()
    val reads = HashMap<String, MutableMap<String, Long>>()
    private var clock = 0L
    private var seq = 0

    /** A strictly increasing millisecond time, so cursors never skip an update. */
    fun tick(): Long { clock = maxOf(clock + 1, System.currentTimeMillis()); return clock }
    fun now(): Long { clock = maxOf(clock, System.currentTimeMillis()); return clock }
    fun newId(prefix: String) = "$prefix-${++seq}"

    init {
        for (i in 0 until accounts.length()) {
            val u = JSONObject(accounts.getJSONObject(i).toString())
            val id = u.getString("id")
            passwords[id] = u.remove("password") as String
            val t = tick()
            u.put("loginUsername", u.getString("username")).put("photoUrl", "").put("createdAt", t).put("updatedAt", t)
            users[id] = u
        }
    }

    fun login(username: String, password: String): String {
        val u = users.values.firstOrNull {
            it.getString("loginUsername").equals(username, true) || it.getString("username").equals(username, true)
        } ?: throw ApiError(401, "invalid_credentials")
        if (passwords[u.getString("id")] != password) throw ApiError(401, "invalid_credentials")
        return UUID.randomUUID().toString().also { tokens[it] = u.getString("id") }
    }
}

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService, val store: StubStore) {
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api"
    /** Messages per page of GET /channels/{id}/messages. */
    @Volatile var pageSize = 50

    fun stop() { http.stop(0); pool.shutdownNow() }

    /** Signs the account in and returns its bearer token (for acting as another user in tests). */
    fun tokenFor(username: String): String = synchronized(store) {
        store.login(username, store.passwords[store.users.values.first { it.getString("username") == username }.getString("id")]!!)
    }

    private class Reply(val status: Int, val json: JSONObject? = null, val bytes: ByteArray? = null)

    private fun handle(ex: HttpExchange) {
        val (reply, out) = synchronized(store) {
            val r = try {
                route(ex)
            } catch (e: ApiError) {
                Reply(e.status, JSONObject().put("error", e.code))
            } catch (e: Exception) {
                Reply(500, JSONObject().put("error", e.toString()))
            }
            // Written out under the lock, since the reply may be a live object of the store.
            r to (r.bytes ?: r.json.toString().toByteArray(Charsets.UTF_8))
        }
        ex.responseHeaders.add("Content-Type", if (reply.bytes != null) "image/jpeg" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun route(ex: HttpExchange): Reply {
        val segs = ex.requestURI.path.removePrefix("/api").split('/').filter { it.isNotEmpty() }
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val key = ex.requestMethod + " /" + segs.mapIndexed { i, s ->
            if ((i == 1 && s != "username-available" && s != "lookup") || i == 3) "*" else s
        }.joinToString("/")
        if (key == "POST /login") {
            val username = body.optString("username").trim()
            val password = body.optString("password")
            if (username.isEmpty() || password.isEmpty()) throw ApiError(400, "missing_credentials")
            val token = store.login(username, password)
            return ok(JSONObject().put("token", token).put("user", store.users[store.tokens[token]]))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val me = store.tokens[token]?.let { store.users[it] } ?: throw ApiError(401, "unauthorized")
        val uid = me.getString("id")
        val id = segs.getOrNull(1) ?: ""
        return when (key) {
            "GET /me" -> ok(me)
            "PATCH /me" -> ok(updateMe(me, body))
            "GET /users" -> ok(JSONObject().put("users", JSONArray(store.users.values)))
            "GET /users/username-available" -> {
                val name = (query["username"] ?: "").trim().removePrefix("@")
                ok(JSONObject().put("valid", USERNAME.matches(name)).put("available", !taken(name, uid)))
            }
            "GET /users/lookup" -> {
                val name = (query["username"] ?: "").trim().removePrefix("@")
                ok(store.users.values.firstOrNull { it.getString("username").equals(name, true) } ?: throw ApiError(404, "not_found"))
            }
            "PATCH /users/*" -> {
                if (me.optString("role") != "admin") throw ApiError(403, "forbidden")
                val u = store.users[id] ?: throw ApiError(404, "not_found")
                if (body.has("role")) u.put("role", body.getString("role"))
                FLAGS.filter { body.has(it) }.forEach { u.put(it, body.getBoolean(it)) }
                ok(u.put("updatedAt", store.tick()))
            }
            "GET /sync" -> {
                val since = query["since"]?.toLongOrNull() ?: 0L
                ok(JSONObject().put("folders", JSONArray(store.folders.values.filter { it.getLong("updatedAt") > since }))
                    .put("items", JSONArray(store.items.values.filter { it.getLong("updatedAt") > since })))
            }
            "POST /folders" -> {
                need(me, "canManageFolders")
                val name = body.optString("name").trim()
                if (name.isEmpty()) throw ApiError(400, "name_required")
                val t = store.tick()
                val f = JSONObject().put("id", store.newId("f")).put("createdBy", uid).put("name", name)
                    .put("parentId", folderRef(body.optString("parentId", "root")))
                    .put("subjectTag", body.optString("subjectTag", "عام")).put("colorKey", body.optString("colorKey", "sapphire"))
                    .put("createdAt", t).put("updatedAt", t)
                store.folders[f.getString("id")] = f
                ok(f)
            }
            "PATCH /folders/*" -> {
                need(me, "canManageFolders")
                val f = store.folders[id] ?: throw ApiError(404, "not_found")
                listOf("name", "subjectTag", "colorKey").filter { body.has(it) }.forEach { f.put(it, body.getString(it)) }
                ok(f.put("updatedAt", store.tick()))
            }
            "DELETE /folders/*" -> {
                need(me, "canManageFolders")
                if (id !in store.folders) throw ApiError(404, "not_found")
                val gone = mutableSetOf(id)
                while (store.folders.values.any { it.getString("parentId") in gone && it.getString("id") !in gone })
                    store.folders.values.filter { it.getString("parentId") in gone }.forEach { gone += it.getString("id") }
                store.items.values.filter { it.getString("folderId") in gone }.map { it.getString("id") }.forEach {
                    store.items.remove(it); store.images.remove(it)
                }
                gone.forEach { store.folders.remove(it) }
                ok(JSONObject().put("ok", true))
            }
            "POST /items" -> {
                need(me, "canUploadFiles")
                val kind = body.optString("kind")
                val t = store.tick()
                val item = JSONObject().put("id", store.newId("i")).put("createdBy", uid)
                    .put("folderId", folderRef(body.optString("folderId", "root"))).put("title", body.optString("title").trim())
                    .put("kind", kind).put("body", "").put("url", "").put("hasImage", false).put("createdAt", t).put("updatedAt", t)
                when (kind) {
                    "note" -> item.put("body", body.optString("body"))
                    "link" -> item.put("url", body.optString("url"))
                    "image" -> store.images[item.getString("id")] = decodeImage(body).also { item.put("hasImage", true) }
                    else -> throw ApiError(400, "bad_kind")
                }
                store.items[item.getString("id")] = item
                ok(item)
            }
            "PATCH /items/*" -> {
                need(me, "canUploadFiles")
                val item = store.items[id] ?: throw ApiError(404, "not_found")
                if (body.has("folderId")) item.put("folderId", folderRef(body.getString("folderId")))
                listOf("title", "body").filter { body.has(it) }.forEach { item.put(it, body.getString(it)) }
                ok(item.put("updatedAt", store.tick()))
            }
            "DELETE /items/*" -> {
                need(me, "canUploadFiles")
                store.items.remove(id) ?: throw ApiError(404, "not_found")
                store.images.remove(id)
                ok(JSONObject().put("ok", true))
            }
            "GET /items/*/image" -> Reply(200, bytes = store.images[id]?.takeIf { id in store.items } ?: throw ApiError(404, "not_found"))
            "GET /favorites" -> ok(JSONObject().put("favorites", JSONArray(favs(uid).map {
                JSONObject().put("itemType", it.substringBefore('_')).put("itemId", it.substringAfter('_'))
            })))
            "PUT /favorites" -> {
                val k = body.getString("itemType") + "_" + body.getString("itemId")
                if (body.optBoolean("isFavorite")) favs(uid) += k else favs(uid) -= k
                ok(JSONObject().put("ok", true))
            }
            "GET /channels" -> ok(JSONObject().put("channels", JSONArray(store.channels.values.map {
                JSONObject(it.toString()).put("lastReadCount", store.reads[it.getString("id")]?.get(uid) ?: 0L)
            })))
            "POST /channels" -> {
                need(me, "canManageChats")
                val t = store.tick()
                val ch = JSONObject().put("id", store.newId("c")).put("createdBy", uid).put("isPinned", false)
                    .put("messageCount", 0L).put("lastMessageText", "").put("lastMessageType", "empty").put("pinnedMessageText", "")
                    .put("createdAt", t).put("updatedAt", t)
                CHANNEL_FIELDS.forEach { ch.put(it, body.opt(it) ?: "") }
                ch.put("allowMembersSend", body.optBoolean("allowMembersSend")).put("allowMembersMedia", body.optBoolean("allowMembersMedia"))
                store.channels[ch.getString("id")] = ch
                store.messages[ch.getString("id")] = LinkedHashMap()
                ok(ch)
            }
            "PATCH /channels/*" -> {
                need(me, "canManageChats")
                val ch = channel(id)
                (CHANNEL_FIELDS + listOf("allowMembersSend", "allowMembersMedia", "isPinned")).filter { body.has(it) }
                    .forEach { ch.put(it, body.get(it)) }
                ok(ch.put("updatedAt", store.tick()))
            }
            "DELETE /channels/*" -> {
                need(me, "canManageChats")
                channel(id)
                store.messages.remove(id)?.keys?.forEach { store.images.remove(it) }
                store.channels.remove(id); store.reads.remove(id); store.deleted.remove(id)
                ok(JSONObject().put("ok", true))
            }
            "PUT /channels/*/read" -> {
                channel(id)
                store.reads.getOrPut(id) { HashMap() }[uid] = body.optLong("lastReadCount")
                ok(JSONObject().put("ok", true))
            }
            "GET /channels/*/messages" -> ok(page(id, query["updatedAfter"]?.toLongOrNull() ?: 0L))
            "POST /channels/*/messages" -> ok(send(channel(id), me, body))
            "PATCH /channels/*/messages/*" -> {
                val ch = channel(id)
                val m = message(id, segs[3])
                if (body.has("isPinned")) {
                    need(me, "canPinAndDelete")
                    m.put("isPinned", body.getBoolean("isPinned"))
                }
                if (body.has("reaction")) {
                    val r = m.getJSONObject("reactions")
                    if (body.isNull("reaction")) r.remove(uid) else r.put(uid, body.getString("reaction"))
                }
                m.put("updatedAt", store.tick())
                refresh(ch)
                ok(m)
            }
            "DELETE /channels/*/messages/*" -> {
                val ch = channel(id)
                val m = message(id, segs[3])
                if (m.getString("authorId") != uid) need(me, "canPinAndDelete")
                store.messages[id]!!.remove(segs[3]); store.images.remove(segs[3])
                store.deleted.getOrPut(id) { HashMap() }[segs[3]] = store.tick()
                refresh(ch)
                store.reads[id]?.replaceAll { _, read -> minOf(read, ch.getLong("messageCount")) }
                ok(JSONObject().put("ok", true))
            }
            "GET /channels/*/messages/*/image" -> {
                message(id, segs[3])
                Reply(200, bytes = store.images[segs[3]] ?: throw ApiError(404, "not_found"))
            }
            "POST /channels/*/unpin-all" -> {
                need(me, "canPinAndDelete")
                val ch = channel(id)
                store.messages[id]!!.values.filter { it.optBoolean("isPinned") }.forEach { it.put("isPinned", false).put("updatedAt", store.tick()) }
                refresh(ch)
                ok(JSONObject().put("ok", true))
            }
            else -> throw ApiError(404, "not_found")
        }
    }

    private fun ok(o: JSONObject) = Reply(200, o)
    private fun favs(uid: String) = store.favorites.getOrPut(uid) { LinkedHashSet() }
    private fun channel(id: String) = store.channels[id] ?: throw ApiError(404, "not_found")
    private fun message(ch: String, id: String) = store.messages[ch]?.get(id) ?: throw ApiError(404, "not_found")
    private fun folderRef(id: String): String =
        id.ifBlank { "root" }.also { if (it != "root" && it !in store.folders) throw ApiError(404, "folder_not_found") }
    private fun taken(name: String, uid: String) =
        store.users.values.any { it.getString("id") != uid && it.getString("username").equals(name, true) }
    private fun need(u: JSONObject, flag: String) {
        if (u.optString("role") != "admin" && !u.optBoolean(flag)) throw ApiError(403, "forbidden")
    }
    private fun decodeImage(body: JSONObject): ByteArray =
        body.optString("imageB64").takeIf { it.isNotBlank() }?.let { Base64.getMimeDecoder().decode(it) }
            ?: throw ApiError(400, "image_required")

    private fun updateMe(me: JSONObject, body: JSONObject): JSONObject {
        if (body.has("username")) {
            val name = body.getString("username").trim().removePrefix("@")
            if (!USERNAME.matches(name)) throw ApiError(400, "invalid_username")
            if (taken(name, me.getString("id"))) throw ApiError(409, "username_taken")
            me.put("username", name)
        }
        if (body.has("displayName")) {
            val dn = body.getString("displayName").trim()
            if (dn.isEmpty()) throw ApiError(400, "display_name_required")
            me.put("displayName", dn)
        }
        return me.put("updatedAt", store.tick())
    }

    private fun send(ch: JSONObject, me: JSONObject, body: JSONObject): JSONObject {
        val kind = body.optString("kind", "text").takeIf { it in listOf("text", "image", "file") } ?: "text"
        if (!ch.optBoolean("allowMembersSend")) need(me, "canManageChats")
        if (kind != "text" && !ch.optBoolean("allowMembersMedia")) need(me, "canManageChats")
        val text = body.optString("text").trim()
        if (text.isEmpty() && kind == "text") throw ApiError(400, "empty_message")
        val t = store.tick()
        val m = JSONObject().put("id", store.newId("m")).put("authorId", me.getString("id"))
            .put("senderName", me.optString("displayName")).put("messageType", kind).put("text", text)
            .put("attachmentName", body.optString("attachmentName")).put("attachmentMime", body.optString("attachmentMime"))
            .put("attachmentSizeBytes", body.optLong("attachmentSizeBytes")).put("remoteUrl", body.optString("remoteUrl"))
            .put("replyToId", body.optString("replyToId")).put("replyToPreview", body.optString("replyToPreview"))
            .put("isPinned", false).put("reactions", JSONObject()).put("hasImage", false).put("createdAt", t).put("updatedAt", t)
        if (kind == "image") store.images[m.getString("id")] = decodeImage(body).also { m.put("hasImage", true) }
        store.messages[ch.getString("id")]!![m.getString("id")] = m
        refresh(ch)
        ch.put("updatedAt", t)
        return m
    }

    /** Keeps the channel's message count, last message text/type and pinned text in step with its messages. */
    private fun refresh(ch: JSONObject) {
        val list = store.messages[ch.getString("id")]!!.values.sortedWith(compareBy<JSONObject>({ it.getLong("createdAt") }, { it.getString("id") }))
        val last = list.lastOrNull()
        val pinned = list.lastOrNull { it.optBoolean("isPinned") }
        ch.put("messageCount", list.size.toLong())
            .put("lastMessageText", last?.let { preview(it) } ?: "")
            .put("lastMessageType", last?.getString("messageType") ?: "empty")
            .put("pinnedMessageText", pinned?.let { it.getString("text").ifBlank { it.getString("attachmentName") }.take(300) } ?: "")
    }

    private fun preview(m: JSONObject): String {
        val name = m.getString("attachmentName").substringAfterLast('.', "").lowercase()
        return when {
            m.getString("text").isNotBlank() -> m.getString("text").trim().take(300)
            m.getString("attachmentMime").startsWith("video/") || name in listOf("mp4", "m4v", "mov", "3gp", "mkv", "webm", "avi") -> "فيديو"
            m.getString("messageType") == "image" -> "صورة"
            m.getString("messageType") == "file" -> "ملف"
            else -> ""
        }
    }

    /** Messages changed after the cursor, oldest change first, pageSize at a time, plus deletions in that span. */
    private fun page(channelId: String, cursor: Long): JSONObject {
        channel(channelId)
        val changed = store.messages[channelId]!!.values.filter { it.getLong("updatedAt") > cursor }.sortedBy { it.getLong("updatedAt") }
        val pageList = changed.take(pageSize)
        val hasMore = changed.size > pageSize
        val next = pageList.lastOrNull()?.getLong("updatedAt") ?: cursor
        val gone = store.deleted[channelId].orEmpty().filter { (_, at) -> at > cursor && (!hasMore || at <= next) }.keys
        return JSONObject().put("messages", JSONArray(pageList)).put("deleted", JSONArray(gone))
            .put("hasMore", hasMore).put("nextCursor", next).put("serverTime", store.now())
    }

    companion object {
        private val USERNAME = Regex("^[^\\s@]{2,40}$")
        private val FLAGS = listOf("canManageFolders", "canUploadFiles", "canManageChats", "canPinAndDelete")
        private val CHANNEL_FIELDS = listOf("title", "subtitle", "category", "avatarColor", "iconKey", "iconBase64")

        /** Adds PATCH to the methods java.net.HttpURLConnection accepts (in place of TRACE, which the app never sends). */
        fun allowPatchOnJdkHttp() {
            val f = Class.forName("java.net.HttpURLConnection").getDeclaredField("methods")
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val methods = unsafe.getObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f)) as Array<String>
            synchronized(methods) { if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH" }
        }

        /** Starts the server on 127.0.0.1; port 0 picks a free one. */
        fun start(port: Int = 0): StubServer {
            allowPatchOnJdkHttp()
            val accounts = File(System.getProperty("stub.accounts") ?: "stubs/accounts.json")
            val store = StubStore(JSONArray(accounts.readText(Charsets.UTF_8)))
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-api").apply { isDaemon = true } }
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = StubServer(http, pool, store)
            http.createContext("/api") { server.handle(it) }
            http.executor = pool
            http.start()
            return server
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stub API serving at ${server.baseUrl} (run the app with -Dapi.base=${server.baseUrl})")
    Thread.currentThread().join()
}
