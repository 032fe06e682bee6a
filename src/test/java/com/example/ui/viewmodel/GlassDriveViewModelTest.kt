/*
 * Robolectric tests that build the repository and view model directly, sign in through Session and
 * seed data through repository calls against a fresh stub server. Seeding switches the signed-in
 * user inside runBlocking and switches back before the model starts. startViewModel launches
 * collectors in the model's own scope, which copy its UI messages and notification events into
 * lists. await runs the paused main looper in real time until a state or list holds what a test
 * expects. The tests check ordering rules, unread counts, offline saving, notification events and
 * how failures surface.
 */
package com.example.ui.viewmodel

import android.os.Looper
import java.time.Duration
import androidx.lifecycle.viewModelScope
import com.example.data.Session
import com.example.data.model.ChatMessage
import com.example.data.model.DriveFileType
import com.example.data.model.GlassColorKey
import com.example.data.model.UiState
import com.example.data.preferences.OfflineDownloadsStore
import com.example.data.repository.GlassDriveRepository
import com.example.util.AppNotificationEvent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The view model's rules, driven against the stub server. */
@RunWith(RobolectricTestRunner::class)
class GlassDriveViewModelTest {
    private lateinit var stub: StubServer
    private lateinit var repo: GlassDriveRepository
    /**
     * Kept so tearDown can cancel the scope of whichever model a test started; it stays null if
     * none was started.
     */
    private var vm: GlassDriveViewModel? = null
    /**
     * The collectors from startViewModel fill these lists on the main looper, and tests read them
     * between looper runs.
     */
    private val messages = mutableListOf<String>()
    private val events = mutableListOf<AppNotificationEvent>()

    @Before
    fun setUp() {
        stub = StubServer.start()
        // Set before the repository is built, so requests go to this test's stub.
        System.setProperty("api.base", stub.baseUrl)
        // Session is one object per JVM, so it is cleared both before and after each test.
        Session.clear()
        repo = GlassDriveRepository(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Cancelling the scope stops the collectors and any other coroutines in that scope before
        // the stub stops.
        vm?.viewModelScope?.cancel()
        stub.stop()
        System.clearProperty("api.base")
        Session.clear()
    }

    /**
     * Saves that user's stub token in Session. The seeding steps below switch between users this
     * way.
     */
    private fun signInAs(username: String, uid: String) = Session.save(stub.tokenFor(username), uid, username)

    private fun startViewModel(uid: String): GlassDriveViewModel =
        GlassDriveViewModel(repo, uid, OfflineDownloadsStore(RuntimeEnvironment.getApplication())).also { model ->
            vm = model
            // viewModelScope dispatches on the main thread, so these collectors run only while the
            // main looper is being run, as await does.
            model.viewModelScope.launch { model.uiMessages.collect { messages += it } }
            model.viewModelScope.launch { model.notificationEvents.collect { events += it } }
        }

    /** Runs the main looper (its clock too, for the polling loops' timeouts) until [get] gives a value. */
    private fun <T : Any> await(what: String, get: () -> T?): T {
        // The deadline uses wall-clock time because stub answers arrive on other threads.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper clock by 50 ms, which also fires delayed tasks such
            // as polling timeouts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            get()?.let { return it }
            // The sleep gives the stub and the network threads time to answer before the next
            // round.
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
        // fail returns Unit to Kotlin, so this throw ends the function without a value.
        throw IllegalStateException()
    }

    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Returns once the wall-clock time has passed, running the looper the whole time; true is
        // only a non-null value that stops await.
        await("idle") { if (System.currentTimeMillis() >= end) true else null }
    }

    /**
     * Null for any state that is not Success.
     */
    private fun <T> UiState<T>.dataOrNull(): T? = (this as? UiState.Success)?.data

    @Test
    fun foldersStarredFirstThenNewestAndFolderSavedOfflineCountsSavedFiles() {
        signInAs("admin", "u-admin")
        val (older, newer) = runBlocking {
            val older = repo.createFolder("أحياء", "root", "علوم", GlassColorKey.EMERALD)
            // The short sleep gives the two folders different creation times, so newer sorts
            // first.
            Thread.sleep(5)
            older to repo.createFolder("فيزياء", "root", "علوم", GlassColorKey.CYAN)
        }
        runBlocking {
            repo.createFile(older, "ملخص", DriveFileType.NOTE, "text/plain", 4, "", noteContent = "نص")
            repo.createFile(older, "صورة", DriveFileType.IMAGE, "image/jpeg", 3, "", payloadBase64 = "AQID")
            // The link has no note or payload, only a remote URL.
            repo.createFile(older, "رابط", DriveFileType.LINK, "text/uri-list", 0, "", remoteUrl = "https://example.com")
        }
        val model = startViewModel("u-admin")
        val first = await("folders") { model.foldersState.value.dataOrNull()?.takeIf { it.size == 2 } }
        assertEquals(listOf(newer, older), first.map { it.id })

        model.toggleFavorite(first.single { it.id == older })
        // After it is starred, older moves ahead of newer.
        await("starred folder first") { model.foldersState.value.dataOrNull()?.takeIf { it.first().id == older && it.first().isStarred } }

        val files = await("files") { model.filesState.value.dataOrNull()?.takeIf { it.size == 3 } }
        // The files are listed in ascending name order.
        assertEquals(listOf("رابط", "صورة", "ملخص"), files.map { it.name })

        model.downloadFolderForOffline(first.single { it.id == older })
        await("offline message") { messages.firstOrNull { it.startsWith("تم حفظ") } }
        // Worked example: of the 3 files, 2 have content to save, so the message reads 2 of 3. The
        // saved set below shows the link is the one left out.
        assertEquals("تم حفظ 2 من 3 ملفات للمشاهدة أوفلاين", messages.first { it.startsWith("تم حفظ") })
        assertEquals(setOf("ملخص", "صورة"), model.offlineFilesState.value.map { it.name }.toSet())
        // No file stays marked as downloading after the folder is done.
        assertTrue(model.downloadingFileIds.value.isEmpty())
    }

    @Test
    fun channelsPinnedFirstThenNewestWithUnreadCountsClearedOnOpen() {
        signInAs("admin", "u-admin")
        val ids = runBlocking {
            val x = repo.createChannel("قناة أ", "", "عام", GlassColorKey.CYAN, allowMembersSend = true)
            val y = repo.createChannel("قناة ب", "", "عام", GlassColorKey.ROSE)
            val z = repo.createChannel("قناة ج", "", "عام", GlassColorKey.AMBER)
            // z is pinned, so it comes first even though it was created last.
            repo.toggleChannelPin(z, true)
            signInAs("sara", "u-sara")
            // Sara's two messages in x make its unread count 2 for the admin.
            repo.sendMessage(x, "أهلاً", "سارة")
            repo.sendMessage(x, "سؤال", "سارة")
            signInAs("admin", "u-admin")
            // x comes before y even though x was created first.
            listOf(z, x, y)
        }
        val model = startViewModel("u-admin")
        val channels = await("channels") { model.channelsState.value.dataOrNull()?.takeIf { it.size == 3 } }
        assertEquals(ids, channels.map { it.id })
        assertEquals(listOf(0L, 2L, 0L), channels.map { it.unreadCount })

        model.selectChannel(ids[1])
        await("read after open") {
            model.channelsState.value.dataOrNull()?.single { it.id == ids[1] }?.takeIf { it.unreadCount == 0L }
        }
        // The stub also records a read count of 2 for the admin in x, one per message.
        assertEquals(2L, await("server read count") { stub.store.reads[ids[1]]?.get("u-admin") })
    }

    @Test
    fun onlyNewMessagesOfOthersRaiseNotificationEvents() {
        signInAs("admin", "u-admin")
        val channel = runBlocking {
            val id = repo.createChannel("مذاكرة", "", "عام", GlassColorKey.CYAN, allowMembersSend = true)
            signInAs("sara", "u-sara")
            // Sent before the model starts, so it counts as history.
            repo.sendMessage(id, "قديمة", "سارة")
            signInAs("admin", "u-admin")
            id
        }
        val model = startViewModel("u-admin")
        await("channels") { model.channelsState.value.dataOrNull()?.takeIf { it.isNotEmpty() } }
        // Runs the looper for 1.5 s so that polling passes over the old message.
        idleFor(1500)
        assertTrue("history must not notify: $events", events.isEmpty())

        model.sendChatMessage(channel, "رسالتي")
        // The admin's own message is on the server here, and it must raise no event.
        await("own message sent") { stub.store.messages[channel]?.takeIf { it.size == 2 } }
        val fromSara = runBlocking {
            signInAs("sara", "u-sara")
            repo.sendMessage(channel, "رسالة جديدة", "سارة").also { signInAs("admin", "u-admin") }
        }
        val event = await("notification") { events.firstOrNull() } as AppNotificationEvent.NewChatMessage
        // Idles another 0.5 s to catch any duplicate event for the same message.
        idleFor(500)
        assertEquals(1, events.size)
        // The event carries the message id from the stub, the channel id and title, Sara's display
        // name and the message text.
        assertEquals(listOf(fromSara, channel, "مذاكرة", "سارة", "رسالة جديدة"),
            listOf(event.messageId, event.channelId, event.channelTitle, event.senderName, event.messagePreview))
    }

    @Test
    fun usersAdminsFirstThenByNameAndMessagesOldestFirst() {
        signInAs("admin", "u-admin")
        val channel = runBlocking {
            val id = repo.createChannel("قناة", "", "عام", GlassColorKey.CYAN)
            repo.sendMessage(id, "أولى", "مدير")
            repo.sendMessage(id, "ثانية", "مدير")
            id
        }
        val model = startViewModel("u-admin")
        val users = await("users") { model.allUsersState.value.dataOrNull()?.takeIf { it.size == 3 } }
        // The admin comes first, then sara before student by name.
        assertEquals(listOf("u-admin", "u-sara", "u-student"), users.map { it.uid })

        model.selectChannel(channel)
        val list: List<ChatMessage> = await("messages") { model.activeMessagesState.value.dataOrNull()?.takeIf { it.size == 2 } }
        // Messages come oldest first.
        assertEquals(listOf("أولى", "ثانية"), list.map { it.text })
    }

    @Test
    fun failuresBecomeUiMessagesAndErrorStates() {
        signInAs("student", "u-student")
        val model = startViewModel("u-student")
        model.createFolder("مجلد", "عام", GlassColorKey.AMBER)
        // A student may not create folders, and the server's 403 reaches uiMessages as this text.
        assertEquals("forbidden (403)", await("ui message") { messages.firstOrNull() })

        model.searchUsers("sara")
        // The same search works while the student is signed in.
        val found = await("search") { model.searchedUsersState.value.dataOrNull()?.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("u-sara"), found.map { it.uid })

        // With no session the next search is refused as unauthorized, and it shows up as an Error
        // state rather than a message.
        Session.clear()
        model.searchUsers("@sara")
        val error = await("error state") { model.searchedUsersState.value as? UiState.Error }
        assertEquals("unauthorized (401)", error.message)
    }
}
