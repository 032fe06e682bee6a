/*
 * Drives the chat tab of MainActivity as a signed-in user against a fresh StubServer. Channels and
 * messages are set up through plain HTTP calls to the stub, and the tests then check both the
 * screen and the stub's in-memory store. Each test seeds Session with a stub token before
 * launching the activity, so no login screen runs. Screen waits advance Robolectric's main looper
 * in 100 ms steps and poll the semantics tree for up to 20 s; store checks poll the same way while
 * holding the store's monitor.
 */
package com.example.ui.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.Session
import com.example.data.preferences.OfflineDownloadsStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Study chats, driven from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The rule is empty because openChats launches the activity only after Session holds a token.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubServer
    /**
     * Stays null until openChats launches the activity; tests that never launch leave it null, and
     * the close is then skipped.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startStub() {
        stub = StubServer.start()
        System.setProperty("api.base", stub.baseUrl)
    }

    @After fun stopStub() {
        scenario?.close()
        stub.stop()
    }

    /**
     * Puts the stub token for username and the id u-username into Session before launch, so the
     * app starts signed in. It then switches to the chat tab and waits for the chats screen.
     */
    private fun openChats(username: String) {
        Session.init(ApplicationProvider.getApplicationContext())
        Session.save(stub.tokenFor(username), "u-$username", "")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasTestTag("nav_tab_chat"))
        rule.onNodeWithTag("nav_tab_chat").performClick()
        waitFor(hasTestTag("study_chats_screen"))
    }

    private fun openChannel(id: String) {
        waitFor(hasTestTag("channel_row_$id"))
        rule.onNodeWithTag("channel_row_$id").performClick()
        waitFor(hasTestTag("chat_conversation_$id"))
    }

    /** Lets the app's clock run on (its 4-5 s polls and main-thread work), as time passes on a device. */
    private fun passTime() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Succeeds when matching nodes exist, or when none exist if gone is true. The unmerged tree is
     * searched so tags inside merged rows still count, and each poll first lets 100 ms of app time
     * pass.
     */
    private fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false) = rule.waitUntil(20_000) {
        passTime()
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() == gone
    }

    /**
     * Runs the check while holding stub.store's monitor, as the other direct reads of the store
     * do, and lets app time pass before each try.
     */
    private fun eventually(check: () -> Boolean) = rule.waitUntil(20_000) { passTime(); synchronized(stub.store) { check() } }

    /** Calls the stub as [user], the way another device would. */
    private fun api(user: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        val c = URL(stub.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // Each caller gets its own stub token, so the stub sees the request as coming from that
        // user.
        c.setRequestProperty("Authorization", "Bearer " + stub.tokenFor(user))
        // Calls without a body, such as the DELETE below, write nothing and send no Content-Type.
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Every call expects a JSON object back; on an error status HttpURLConnection throws from
        // inputStream, which fails the test.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * Admin creates the channel; send and media set the member permissions, and both default to
     * allowed.
     */
    private fun channel(title: String, send: Boolean = true, media: Boolean = true) = api(
        "admin", "POST", "/channels",
        JSONObject().put("title", title).put("allowMembersSend", send).put("allowMembersMedia", media)
    ).getString("id")

    private fun post(user: String, channelId: String, text: String) =
        api(user, "POST", "/channels/$channelId/messages", JSONObject().put("kind", "text").put("text", text)).getString("id")

    /**
     * These read the stub's store directly: ch and msg return null once the channel or message is
     * gone, while msgs throws if the channel has no message map.
     */
    private fun ch(id: String) = stub.store.channels[id]
    private fun msg(channelId: String, id: String) = stub.store.messages[channelId]?.get(id)
    private fun msgs(channelId: String) = stub.store.messages.getValue(channelId).values.toList()

    /**
     * Lists the matching test tags in the order of the merged semantics tree, which the order
     * checks compare against the expected list.
     */
    private fun tagsStartingWith(prefix: String) =
        rule.onAllNodes(SemanticsMatcher("tag $prefix*") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true })
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }

    /**
     * A 16x16 bitmap is encoded as a quality-90 JPEG and then as Base64, giving real image bytes
     * for uploads.
     */
    private fun jpegBase64(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /**
     * Scrolls the message into view and taps it to open its action menu.
     */
    private fun openMessageMenu(id: String) = rule.onNodeWithTag("chat_message_$id").performScrollTo().performClick()

    /** Taps a message action or a channel option; the small test screen may need a scroll to reach it first. */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Waits for the channel's menu button, since the list may still be loading, and then opens the
     * options menu.
     */
    private fun openChannelMenu(id: String) {
        waitFor(hasTestTag("channel_menu_$id"))
        rule.onNodeWithTag("channel_menu_$id").performScrollTo().performClick()
    }

    @Test fun listIsPinnedFirstThenNewestWithUnreadBadgeTabsAndSearch() {
        val physics = channel("الفيزياء")
        val chemistry = channel("الكيمياء")
        val maths = channel("الرياضيات")
        // Physics is pinned and chemistry gets the latest message, so the expected order is
        // physics, chemistry, maths, even though maths was created last.
        api("admin", "PATCH", "/channels/$physics", JSONObject().put("isPinned", true))
        post("admin", chemistry, "سؤال جديد")
        openChats("student")
        waitFor(hasTestTag("channel_row_$maths"))
        assertEquals(listOf(physics, chemistry, maths).map { "channel_row_$it" }, tagsStartingWith("channel_row_"))
        waitFor(hasTestTag("channel_unread_$chemistry"))
        // The student has not read the admin's one message, so the badge reads 1.
        rule.onNodeWithTag("channel_unread_$chemistry", useUnmergedTree = true).assertTextEquals("1")
        rule.onNodeWithTag("chat_filter_PINNED").performClick()
        waitFor(hasTestTag("channel_row_$chemistry"), gone = true)
        rule.onNodeWithTag("channel_row_$physics").assertExists()
        // The test returns to the ALL tab before searching, so the search runs over every channel;
        // after part of the chemistry title is typed, physics must drop out.
        rule.onNodeWithTag("chat_filter_ALL").performClick()
        rule.onNodeWithTag("chat_search_input").performTextInput("الكيم")
        waitFor(hasTestTag("channel_row_$physics"), gone = true)
        rule.onNodeWithTag("channel_row_$chemistry").assertExists()
    }

    @Test fun adminCreatesGroupWithMemberPermissions() {
        openChats("admin")
        rule.onNodeWithTag("chat_create_group_button").performClick()
        rule.onNodeWithTag("group_title_input").performTextInput("مراجعة الأحياء")
        // Tapping the media switch turns member media off while the send switch stays on, which
        // the two asserts below check.
        rule.onNodeWithTag("perm_media_switch").performScrollTo().performClick()
        rule.onNodeWithTag("group_create_confirm").performClick()
        eventually { stub.store.channels.values.any { it.getString("title") == "مراجعة الأحياء" } }
        // The stub assigns the id, so the created channel is found by its title under the store
        // lock.
        val created = synchronized(stub.store) { stub.store.channels.values.first { it.getString("title") == "مراجعة الأحياء" } }
        assertTrue(created.getBoolean("allowMembersSend"))
        assertFalse(created.getBoolean("allowMembersMedia"))
        waitFor(hasTestTag("channel_row_${created.getString("id")}"))
    }

    @Test fun openingShowsMessagesInOrderMarksReadAndGoesBack() {
        val id = channel("التاريخ")
        val last = listOf("أولاً", "ثانياً", "ثالثاً").map { post("admin", id, it) }.last()
        openChats("student")
        waitFor(hasTestTag("channel_unread_$id"))
        openChannel(id)
        waitFor(hasText("ثالثاً"))
        // Each message's top y in the root must rise from the first to the third, so the oldest is
        // at the top.
        val ys = listOf("أولاً", "ثانياً", "ثالثاً").map { rule.onNodeWithText(it, useUnmergedTree = true).fetchSemanticsNode().positionInRoot.y }
        assertEquals(ys.sorted(), ys)
        // Opening the channel must report the read position to the stub, and for the student it
        // must reach 3.
        eventually { stub.store.reads[id]?.get("u-student") == 3L }
        rule.onNodeWithTag("chat_back_button").performClick()
        waitFor(hasTestTag("study_chats_screen"))
        waitFor(hasTestTag("channel_unread_$id"), gone = true)
        // After a deletion, the next new message still counts as unread.
        api("admin", "DELETE", "/channels/$id/messages/$last")
        // With the third message deleted, the channel row's preview must fall back to the second
        // message.
        waitFor(hasText("ثانياً") and hasAnyAncestor(hasTestTag("channel_row_$id")))
        // Traced: the read position stays 3, the delete brings the count to 2, and this post
        // brings it back to 3, yet the badge must still reappear.
        post("admin", id, "رابعاً")
        waitFor(hasTestTag("channel_unread_$id"))
    }

    @Test fun sendsTextMessage() {
        val id = channel("اللغة العربية")
        openChats("student")
        openChannel(id)
        rule.onNodeWithTag("chat_message_input").performTextInput("مرحباً بالجميع")
        rule.onNodeWithTag("chat_send_button").performClick()
        // The message is checked in the store, not only on screen, and its author id must be the
        // student's.
        eventually { msgs(id).any { it.getString("text") == "مرحباً بالجميع" && it.getString("authorId") == "u-student" } }
        waitFor(hasText("مرحباً بالجميع"))
    }

    @Test fun repliesWithPreview() {
        val id = channel("الفلسفة")
        val question = post("admin", id, "ما هو الجواب؟")
        openChats("student")
        openChannel(id)
        waitFor(hasTestTag("chat_message_$question"))
        openMessageMenu(question)
        // Taps the reply action, which must show the reply preview above the input.
        tap("رد")
        waitFor(hasTestTag("chat_reply_preview"))
        rule.onNodeWithTag("chat_message_input").performTextInput("الجواب 42")
        rule.onNodeWithTag("chat_send_button").performClick()
        eventually { msgs(id).any { it.getString("text") == "الجواب 42" } }
        val reply = synchronized(stub.store) { msgs(id).first { it.getString("text") == "الجواب 42" } }
        // The stored reply carries the question's id and its text as the preview. After sending,
        // the quote shows in the list and the preview by the input goes away.
        assertEquals(question, reply.getString("replyToId"))
        assertEquals("ما هو الجواب؟", reply.getString("replyToPreview"))
        waitFor(hasTestTag("chat_reply_quote_${reply.getString("id")}"))
        waitFor(hasTestTag("chat_reply_preview"), gone = true)
    }

    @Test fun reactsWithEmojiAndTakesItBack() {
        val id = channel("الجغرافيا")
        val m = post("admin", id, "خريطة اليوم")
        openChats("student")
        openChannel(id)
        waitFor(hasTestTag("chat_message_$m"))
        openMessageMenu(m)
        // The first emoji in the menu is expected to be 👍, and the reaction is stored under the
        // user id.
        rule.onNodeWithTag("chat_emoji_0").performClick()
        eventually { msg(id, m)!!.getJSONObject("reactions").optString("u-student") == "👍" }
        waitFor(hasTestTag("chat_reaction_${m}_👍"))
        // Tapping the reaction chip itself takes the reaction back and removes the student's key.
        rule.onNodeWithTag("chat_reaction_${m}_👍", useUnmergedTree = true).performClick()
        eventually { !msg(id, m)!!.getJSONObject("reactions").has("u-student") }
        waitFor(hasTestTag("chat_reaction_${m}_👍"), gone = true)
    }

    @Test fun pinsUnpinsAndUnpinsAllFromBanner() {
        val id = channel("الأحياء")
        val a = post("student", id, "ملاحظة أولى")
        val b = post("student", id, "ملاحظة ثانية")
        openChats("admin")
        openChannel(id)
        waitFor(hasTestTag("chat_message_$b"))
        // Admin pins a student's message; the banner shows while at least one message is pinned
        // and goes away once it is unpinned.
        openMessageMenu(a)
        tap("تثبيت")
        eventually { msg(id, a)!!.getBoolean("isPinned") }
        waitFor(hasTestTag("chat_pinned_banner"))
        openMessageMenu(a)
        tap("إلغاء التثبيت")
        eventually { !msg(id, a)!!.getBoolean("isPinned") }
        waitFor(hasTestTag("chat_pinned_banner"), gone = true)
        // Pins both messages; the banner's unpin-all action must then clear every isPinned flag in
        // the store.
        for (m in listOf(a, b)) {
            openMessageMenu(m)
            tap("تثبيت")
            eventually { msg(id, m)!!.getBoolean("isPinned") }
        }
        waitFor(hasTestTag("chat_pinned_banner"))
        rule.onNodeWithText("إلغاء تثبيت الكل").performClick()
        eventually { msgs(id).none { it.getBoolean("isPinned") } }
        waitFor(hasTestTag("chat_pinned_banner"), gone = true)
    }

    @Test fun unsendsOwnMessage() {
        val id = channel("الحاسوب")
        val mine = post("student", id, "رسالة خاطئة")
        openChats("student")
        openChannel(id)
        waitFor(hasTestTag("chat_message_$mine"))
        openMessageMenu(mine)
        tap("إلغاء الإرسال")
        // Unsending removes the message from the store outright, so msg returns null.
        eventually { msg(id, mine) == null }
        waitFor(hasTestTag("chat_message_$mine"), gone = true)
    }

    @Test fun sendsPhotoFromPicker() {
        val id = channel("الفنون")
        openChats("student")
        openChannel(id)
        val photo = Uri.parse("content://test.photos/photo.jpg")
        val bytes = Base64.getDecoder().decode(jpegBase64())
        // The content URI is registered before the picker opens, so reading the picked photo
        // yields the test JPEG bytes.
        scenario!!.onActivity { shadowOf(it.contentResolver).registerInputStreamSupplier(photo) { bytes.inputStream() } }
        rule.onNodeWithTag("chat_attach_button").performClick()
        rule.onNodeWithText("إرسال صورة").performClick()
        // The picker is the activity started for result by the attach option; the test answers it
        // with RESULT_OK and the photo URI.
        scenario!!.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        // The stub must hold an image message by the student with hasImage set.
        eventually { msgs(id).any { it.getString("messageType") == "image" && it.getBoolean("hasImage") && it.getString("authorId") == "u-student" } }
        val sent = synchronized(stub.store) { msgs(id).first { it.getString("messageType") == "image" } }
        waitFor(hasTestTag("chat_message_${sent.getString("id")}"))
    }

    @Test fun sendsLinkThroughAddLinkDialog() {
        val id = channel("المصادر")
        openChats("student")
        openChannel(id)
        rule.onNodeWithTag("chat_attach_button").performClick()
        rule.onNodeWithText("إرسال رابط").performClick()
        rule.onNodeWithTag("link_url_input").performTextInput("https://example.org/notes")
        rule.onNodeWithTag("link_title_input").performTextInput("ملخص")
        rule.onNodeWithTag("link_save_button").performClick()
        // The stored text must contain the URL, and the message must show an open-link button.
        eventually { msgs(id).any { it.getString("text").contains("https://example.org/notes") } }
        waitFor(hasText("فتح الرابط"))
    }

    @Test fun sharesDriveFileIntoChat() {
        val id = channel("المشاريع")
        val item = api("admin", "POST", "/items", JSONObject().put("kind", "note").put("title", "دليل المشروع")
            .put("body", "خطوات المشروع")).getString("id")
        openChats("admin")
        openChannel(id)
        rule.onNodeWithTag("chat_attach_button").performClick()
        rule.onNodeWithText("مشاركة ملف من الدرايف").performClick()
        waitFor(hasTestTag("share_drive_file_$item"))
        rule.onNodeWithTag("share_drive_file_$item").performClick()
        // The attachment is named after the drive item's title; first() finds that message because
        // it is the only one in the channel.
        eventually { msgs(id).any { it.getString("attachmentName") == "دليل المشروع" } }
        val m = synchronized(stub.store) { msgs(id).first().getString("id") }
        waitFor(hasTestTag("chat_open_shared_$m"))
        rule.onNodeWithTag("chat_open_shared_$m").performScrollTo().performClick()
        // Opening the shared file shows the note preview with the item's body.
        waitFor(hasTestTag("file_preview_note") and hasText("خطوات المشروع"))
        rule.onNodeWithText("إغلاق").performClick()
        openMessageMenu(m)
        tap("تحميل")
        // The download must reach the offline store under the drive item's id, not the message's;
        // a new OfflineDownloadsStore is built on each poll.
        rule.waitUntil(20_000) { passTime(); OfflineDownloadsStore(ApplicationProvider.getApplicationContext()).offlineFiles.value.any { it.fileId == item } }
    }

    @Test fun downloadsAttachment() {
        val id = channel("الصور")
        // The attachment is posted directly with Base64 JPEG data under the name lab.jpg.
        val m = api("admin", "POST", "/channels/$id/messages", JSONObject().put("kind", "image").put("text", "")
            .put("attachmentName", "lab.jpg").put("attachmentMime", "image/jpeg").put("imageB64", jpegBase64())).getString("id")
        openChats("student")
        openChannel(id)
        waitFor(hasTestTag("chat_message_$m"))
        openMessageMenu(m)
        tap("تحميل")
        waitFor(hasTestTag("chat_downloaded_file"))
        waitFor(hasTestTag("in_app_media_preview"))
        // The download is saved as filesDir/chat_downloads/<messageId>_lab.jpg and must not be
        // empty.
        val saved = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "chat_downloads/${m}_lab.jpg")
        assertTrue(saved.length() > 0)
    }

    @Test fun changesChannelIcon() {
        val id = channel("العلوم")
        openChats("admin")
        openChannelMenu(id)
        rule.onNodeWithText("تغيير الأيقونة").performClick()
        rule.onNodeWithTag("icon_preset_SCIENCE").performClick()
        rule.onNodeWithTag("icon_color_EMERALD").performClick()
        rule.onNodeWithTag("channel_icon_save").performClick()
        // The SCIENCE preset and the EMERALD colour are stored as the lowercase keys science and
        // emerald.
        eventually { ch(id)!!.getString("iconKey") == "science" && ch(id)!!.getString("avatarColor") == "emerald" }
    }

    @Test fun editsChannelPermissions() {
        val id = channel("الإعلانات")
        openChats("admin")
        openChannelMenu(id)
        rule.onNodeWithText("صلاحيات الأعضاء").performClick()
        // The channel starts with both permissions on; tapping only the send switch must leave
        // both off in the store.
        rule.onNodeWithTag("perm_send_switch").performClick()
        rule.onNodeWithTag("channel_permissions_save").performClick()
        eventually { !ch(id)!!.getBoolean("allowMembersSend") && !ch(id)!!.getBoolean("allowMembersMedia") }
    }

    @Test fun pinsAndUnpinsChannel() {
        val older = channel("القديمة")
        channel("الجديدة")
        openChats("admin")
        openChannelMenu(older)
        rule.onNodeWithText("تثبيت المحادثة").performClick()
        eventually { ch(older)!!.getBoolean("isPinned") }
        // Pinning moves the older channel above the newer one, to the top of the list.
        rule.waitUntil(10_000) { tagsStartingWith("channel_row_").firstOrNull() == "channel_row_$older" }
        openChannelMenu(older)
        rule.onNodeWithText("إلغاء تثبيت المحادثة").performClick()
        eventually { !ch(older)!!.getBoolean("isPinned") }
    }

    @Test fun deletesChannel() {
        val id = channel("مؤقتة")
        openChats("admin")
        openChannelMenu(id)
        rule.onNodeWithText("حذف المحادثة").performClick()
        eventually { ch(id) == null }
        waitFor(hasTestTag("channel_row_$id"), gone = true)
    }

    @Test fun memberWithoutChatRightsCannotSendWhereMembersMayNot() {
        // Members may neither send nor post media here, so the student gets the disabled marker
        // instead of an input.
        val id = channel("إعلانات الإدارة", send = false, media = false)
        openChats("student")
        openChannel(id)
        rule.onNodeWithTag("chat_send_disabled").assertExists()
        rule.onNodeWithTag("chat_message_input").assertDoesNotExist()
    }
}
