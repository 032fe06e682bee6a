/*
 * Exercises GlassDriveRepository end to end against a fresh StubServer per test. setUp starts the
 * stub, points api.base at it and clears Session before building the repository, and tearDown
 * undoes all three. Sign-in goes through repo.login and then Session.save, and later repository
 * calls run as that stored user, which is how the tests switch users or plant a bad token. Several
 * tests build a second repository on the same stub to act as another reader, and check that writes
 * made through one show up in the other.
 */
package com.example.data

import com.example.data.model.DriveFileType
import com.example.data.model.GlassColorKey
import com.example.data.repository.ApiException
import com.example.data.repository.GlassDriveRepository
import kotlinx.coroutines.flow.first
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
import stubs.StubServer

/** Drives the real GlassDriveRepository against the stub API server. */
@RunWith(RobolectricTestRunner::class)
class GlassDriveRepositoryStubTest {
    private lateinit var stub: StubServer
    private lateinit var repo: GlassDriveRepository

    @Before
    fun setUp() {
        stub = StubServer.start()
        System.setProperty("api.base", stub.baseUrl)
        Session.clear()
        repo = GlassDriveRepository(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        stub.stop()
        System.clearProperty("api.base")
        Session.clear()
    }

    /**
     * Logs in and copies the token, user id and display name into Session; it defaults to the
     * admin account.
     */
    private fun signIn(username: String = "admin", password: String = "admin123") = runBlocking {
        val res = repo.login(username, password)
        val user = res.getJSONObject("user")
        Session.save(res.getString("token"), user.getString("id"), user.getString("displayName"))
    }

    @Test
    fun signInGivesTokenAndUserAndWrongPasswordIs401() = runBlocking {
        // The padded username must still resolve to u-student, and the wrong password must raise
        // ApiException with status 401 rather than return.
        val res = repo.login(" student ", "student123")
        assertEquals("u-student", res.getJSONObject("user").getString("id"))
        assertTrue(res.getString("token").isNotBlank())
        try {
            repo.login("student", "wrong")
            fail("wrong password accepted")
        } catch (e: ApiException) {
            assertEquals(401, e.status)
        }
    }

    @Test
    fun librarySyncShowsCreatedFolderAndItems() = runBlocking {
        signIn()
        // An empty parent is expected back as parentId root, and GlassColorKey.EMERALD is stored
        // as the string emerald.
        val folderId = repo.createFolder("رياضيات", "", "جبر", GlassColorKey.EMERALD)
        val noteId = repo.createFile(folderId, "ملخص", DriveFileType.NOTE, "text/plain", 5, "", noteContent = "نص الملخص")
        val imageId = repo.createFile(folderId, "صورة", DriveFileType.IMAGE, "image/jpeg", 3, "", payloadBase64 = "AQID")
        val folder = repo.observeFolders().first().single()
        assertEquals(listOf(folderId, "رياضيات", "جبر", "emerald", "root"),
            listOf(folder.id, folder.name, folder.subjectTag, folder.colorKey, folder.parentId))
        val files = repo.observeFiles().first().associateBy { it.id }
        assertEquals("نص الملخص", files.getValue(noteId).noteContent)
        assertEquals(folderId, files.getValue(noteId).folderId)
        val image = files.getValue(imageId)
        assertTrue(image.isImageFile)
        assertEquals(3L, image.sizeBytes)
        assertTrue(image.localUri.isNotBlank())
    }

    @Test
    fun favoritesArePerUserAndSurviveAReload() = runBlocking {
        signIn()
        val folderId = repo.createFolder("فيزياء", "root", "", GlassColorKey.AMBER)
        repo.toggleFolderStar(folderId, true)
        assertEquals(setOf("folder_$folderId"), repo.observeFavorites().first())
        // A new repository on the same stub has to rebuild the favourites from the server;
        // observeFolders().first() is awaited before they are read.
        val fresh = GlassDriveRepository(RuntimeEnvironment.getApplication())
        fresh.observeFolders().first()
        assertEquals(setOf("folder_$folderId"), fresh.observeFavorites().first())
        // Signing in as student swaps the Session user, and the same repository then reports no
        // favourites, so favourites are kept per user.
        signIn("student", "student123")
        fresh.observeFolders().first()
        assertEquals(emptySet<String>(), fresh.observeFavorites().first())
    }

    @Test
    fun channelMessagesArePagedAndDeletionsReachOtherReaders() = runBlocking {
        signIn()
        // With a page size of 2, the five messages come back in pages of 2, 2 and 1, and the
        // reader must still list all five in send order.
        stub.pageSize = 2
        val ch = repo.createChannel("الفيزياء", "", "", GlassColorKey.CYAN, allowMembersSend = true)
        val ids = (1..5).map { repo.sendMessage(ch, "رسالة $it") }
        val reader = GlassDriveRepository(RuntimeEnvironment.getApplication())
        assertEquals(ids, reader.observeMessages(ch).first().map { it.id })

        // Deleting the fifth message leaves four: the reader sees ids 1 to 4, and the channel
        // summary drops to a count of 4 with the fourth message as its last text.
        repo.deleteMessage(ch, ids[4])
        assertEquals(ids.take(4), reader.observeMessages(ch).first().map { it.id })
        val channel = repo.observeChannels().first().single()
        assertEquals(4L, channel.messageCount)
        assertEquals("رسالة 4", channel.lastMessageText)
    }

    @Test
    fun reactionIsSetThenClearedForTheUser() = runBlocking {
        signIn()
        val ch = repo.createChannel("عام", "", "", GlassColorKey.CYAN)
        val mid = repo.sendMessage(ch, "مرحبا")
        repo.observeMessages(ch).first()
        // Reactions are a map from user id to emoji; toggling the same emoji a second time removes
        // the user's entry.
        repo.toggleMessageReaction(ch, mid, "🔥")
        assertEquals(mapOf("u-admin" to "🔥"), repo.observeMessages(ch).first().single().reactions)
        repo.toggleMessageReaction(ch, mid, "🔥")
        assertEquals(emptyMap<String, String>(), repo.observeMessages(ch).first().single().reactions)
    }

    @Test
    fun unauthorizedCallRunsOnUnauthorized() = runBlocking {
        Session.save("not-a-token", "u-admin", "x")
        var signedOut = false
        // The hook must run, and the 401 must still reach the caller as ApiException.
        repo.onUnauthorized = { signedOut = true }
        try {
            repo.ensureCurrentUserProfile()
            fail("call without a valid token succeeded")
        } catch (e: ApiException) {
            assertEquals(401, e.status)
        }
        assertTrue(signedOut)
    }
}
