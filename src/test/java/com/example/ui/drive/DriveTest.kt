/*
 * Drives the Drive, Favorites and offline screens of MainActivity against a fresh StubServer.
 * Folders, items and favourites are seeded through authenticated HTTP calls, and the tests then
 * check the screen, the stub's store and OfflineDownloadsStore. Each test first clears Session's
 * cached preferences, and launch then writes a session for the chosen user straight into shared
 * preferences before starting the activity. Waits idle the main looper in 200 ms steps for up to
 * 20 s; when a node is wanted but absent, they try to scroll the first scrollable list to it.
 */
package com.example.ui.drive

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.Session
import com.example.data.preferences.OfflineDownloadsStore
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * Drive, Favorites and the offline vault (issue 6), driven from MainActivity against the stub API. Nodes are
 * scrolled into the list and clicked through their semantics action, so the floating bottom bar can't take the tap.
 */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubServer
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A getter, so each use asks ApplicationProvider again instead of keeping a context.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun startStub() {
        stub = StubServer.start()
        System.setProperty("api.base", stub.baseUrl)
        // Sets Session's private static prefs field to null through reflection, so no preferences
        // object is kept over from an earlier test.
        Session::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    }

    @After fun stopAll() {
        scenario?.close()
        stub.stop()
    }

    /**
     * Every call here writes a JSON body, even when there is no data to send, and runs as admin
     * unless user is given; an error status makes inputStream throw.
     */
    private fun api(method: String, path: String, body: JSONObject, user: String = "admin"): JSONObject {
        val c = URL(stub.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ${stub.tokenFor(user)}")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * The defaults give a fixed subject tag and put the folder under root.
     */
    private fun folder(name: String, subject: String = "عام", parent: String = "root") =
        api("POST", "/folders", JSONObject().put("name", name).put("subjectTag", subject).put("parentId", parent)).getString("id")

    /**
     * extra adds kind-specific fields, such as url or body, to the JSON before it is posted.
     */
    private fun item(kind: String, title: String, folder: String = "root", extra: JSONObject.() -> Unit = {}) =
        api("POST", "/items", JSONObject().put("kind", kind).put("title", title).put("folderId", folder).apply(extra)).getString("id")

    private fun note(title: String, body: String = "نص", folder: String = "root") = item("note", title, folder) { put("body", body) }

    private fun launch(username: String) {
        // commit() writes synchronously, so the token, uid and name are in the session preferences
        // before the activity is launched.
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", stub.tokenFor(username))
            .putString("uid", "u-$username").putString("name", username).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Moves the Compose clock 2000 ms before waiting for the drive screen.
        rule.mainClock.advanceTimeBy(2_000)
        waitFor(hasTestTag("drive_screen"))
    }

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val shown = { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Only when a present node is wanted and absent, this scrolls the first list that offers
        // scroll-to-index toward it; runCatching ignores the failure when there is no such list or
        // no match.
        if (present && !shown()) runCatching { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(matcher) }
        shown() == present
    }

    private fun eventually(check: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        synchronized(stub.store) { check() }
    }

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        // The waitFor above has already scrolled the node into view if needed.
        rule.onNode(matcher).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun open(tag: String) = click(hasTestTag(tag))

    /**
     * Matches an icon button by content description only inside the card with the given tag, so
     * identical buttons on other cards don't match.
     */
    private fun action(description: String, cardTag: String) = hasContentDescription(description) and hasAnyAncestor(hasTestTag(cardTag))

    @Test fun listsCurrentFolderOpensFolderBackByBreadcrumbAndGridList() {
        val maths = folder("رياضيات")
        note("ملخص الجبر", folder = maths)
        item("link", "مصدر عام") { put("url", "https://example.org") }
        launch("student")
        // At root the link and its URL show, while the note stored inside the maths folder does
        // not.
        waitFor(hasText("مصدر عام"))
        waitFor(hasText("https://example.org"))
        rule.onNodeWithText("ملخص الجبر").assertDoesNotExist()
        open("folder_card_$maths")
        waitFor(hasText("ملخص الجبر"))
        waitFor(hasTestTag("breadcrumb_$maths"))
        rule.onNodeWithText("مصدر عام").assertDoesNotExist()
        click(hasTestTag("breadcrumb_root"))
        waitFor(hasText("مصدر عام"))
        // Whichever header shows tells the current layout; after the toggle the other header must
        // appear.
        val grid = hasText("العناصر (2)")
        val list = hasText("المجلدات (1)")
        waitFor(grid or list)
        val wasGrid = rule.onAllNodes(grid).fetchSemanticsNodes().isNotEmpty()
        click(hasTestTag("drive_toggle_view"))
        waitFor(if (wasGrid) list else grid)
    }

    @Test fun searchLooksThroughLibraryAndFilterKeepsOneKind() {
        note("ملخص الجبر", folder = folder("رياضيات"))
        item("link", "رابط الفيزياء") { put("url", "https://example.org/p") }
        val chemistry = folder("كيمياء")
        launch("student")
        waitFor(hasTestTag("drive_search_input"))
        // The search finds a note inside a folder while still at root, so it covers the whole
        // library.
        rule.onNodeWithTag("drive_search_input").performTextInput("الجبر")
        waitFor(hasText("ملخص الجبر"))
        waitFor(hasText("رابط الفيزياء"), present = false)
        rule.onNodeWithTag("drive_search_input").performTextClearance()
        // The links filter hides folders and keeps the link.
        click(hasTestTag("drive_filter_links"))
        waitFor(hasTestTag("folder_card_$chemistry"), present = false)
        waitFor(hasText("رابط الفيزياء"))
    }

    @Test fun createsFolderWithNameSubjectAndColour() {
        launch("admin")
        click(hasTestTag("drive_new_folder"))
        rule.onNodeWithTag("folder_name_input").performTextInput("أحياء")
        rule.onNodeWithTag("folder_subject_input").performTextInput("علوم")
        click(hasTestTag("folder_color_emerald"))
        click(hasTestTag("folder_editor_save"))
        // The colour chip is stored as the key emerald.
        eventually { stub.store.folders.values.any { it.getString("name") == "أحياء" && it.getString("subjectTag") == "علوم" && it.getString("colorKey") == "emerald" } }
        waitFor(hasText("أحياء"))
    }

    @Test fun editsFolder() {
        val id = folder("قديم")
        launch("admin")
        click(action("تعديل المجلد", "folder_card_$id"))
        rule.onNodeWithTag("folder_name_input").performTextReplacement("جديد")
        click(hasTestTag("folder_color_rose"))
        click(hasTestTag("folder_editor_save"))
        // The store must hold both the new name and the rose colour key.
        eventually { stub.store.folders[id]!!.getString("name") == "جديد" && stub.store.folders[id]!!.getString("colorKey") == "rose" }
        waitFor(hasText("جديد"))
    }

    @Test fun deletesFolder() {
        val id = folder("مؤقت")
        launch("admin")
        click(action("حذف المجلد", "folder_card_$id"))
        eventually { id !in stub.store.folders }
        waitFor(hasTestTag("folder_card_$id"), present = false)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun uploadsPhotoFromPicker() {
        val photo = Uri.parse("content://test.photos/board.jpg")
        val bytes = jpeg()
        launch("admin")
        // Registering the URI first makes the picked photo readable, and waitForIdle lets the
        // picker launch before its request is read.
        scenario!!.onActivity { shadowOf(it.contentResolver).registerInputStreamSupplier(photo) { bytes.inputStream() } }
        click(hasTestTag("drive_upload_photo"))
        rule.waitForIdle()
        scenario!!.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        // The stub must hold an image item marked hasImage.
        eventually { stub.store.items.values.any { it.getString("kind") == "image" && it.getBoolean("hasImage") } }
    }

    @Test fun createsStudyNote() {
        launch("admin")
        click(hasTestTag("drive_new_note"))
        rule.onNodeWithTag("note_title_input").performTextInput("قوانين")
        rule.onNodeWithTag("note_content_input").performTextInput("ق = ك × ت")
        click(hasTestTag("note_save_button"))
        eventually { stub.store.items.values.any { it.getString("kind") == "note" && it.getString("title") == "قوانين" && it.getString("body") == "ق = ك × ت" } }
        waitFor(hasText("قوانين"))
    }

    @Test fun renamesAndMovesFile() {
        val archive = folder("أرشيف")
        val id = note("مسودة")
        launch("admin")
        open("file_card_$id")
        // The rename is saved first; the move then targets the archive folder, after which the
        // card leaves the root listing.
        rule.onNodeWithTag("file_name_input").performTextReplacement("نهائي")
        click(hasText("حفظ التعديلات"))
        eventually { stub.store.items[id]!!.getString("title") == "نهائي" }
        click(hasText("نقل إلى مجلد"))
        click(hasTestTag("move_target_$archive"))
        eventually { stub.store.items[id]!!.getString("folderId") == archive }
        waitFor(hasTestTag("file_card_$id"), present = false)
    }

    @Test fun deletesFile() {
        val id = note("زائد")
        launch("admin")
        open("file_card_$id")
        // The delete button in the file dialog removes the item from the store and its card from
        // the list.
        click(hasTestTag("file_delete_button"))
        eventually { id !in stub.store.items }
        waitFor(hasTestTag("file_card_$id"), present = false)
    }

    @Test fun starsFolderAndFile() {
        val physics = folder("فيزياء")
        val id = note("نيوتن")
        launch("student")
        click(action("إضافة للمفضلة", "folder_card_$physics"))
        click(action("إضافة للمفضلة", "file_card_$id"))
        // Favourites are stored per user id with folder_ and file_ prefixes, and a starred card
        // then offers the remove action.
        eventually { stub.store.favorites["u-student"].orEmpty().containsAll(listOf("folder_$physics", "file_$id")) }
        waitFor(action("إزالة من المفضلة", "file_card_$id"))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun previewsImageAndNoteAndOpensLinkOutside() {
        // The image item carries real JPEG bytes, so the preview has something to decode.
        val image = item("image", "سبورة") { put("imageB64", Base64.getEncoder().encodeToString(jpeg())) }
        val n = note("تعريف", "السرعة هي المسافة على الزمن")
        val link = item("link", "محاضرة") { put("url", "https://example.org/lecture") }
        launch("student")
        open("file_card_$n")
        waitFor(hasTestTag("file_preview_note") and hasText("السرعة هي المسافة على الزمن"))
        click(hasText("إغلاق"))
        open("file_card_$image")
        waitFor(hasTestTag("file_preview_image"))
        click(hasText("عرض بملء الشاشة"))
        waitFor(hasTestTag("in_app_media_preview"))
        click(hasContentDescription("فتح بتطبيق خارجي"))
        // The external-open button starts a chooser that wraps an intent whose data is the
        // FileProvider URI ending in img/<id>.jpg.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("content://com.example.fileprovider/img/$image.jpg", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        click(hasContentDescription("إغلاق المعاين"))
        click(hasText("إغلاق"))
        open("file_card_$link")
        click(hasText("فتح الرابط"))
        // Opening a link starts ACTION_VIEW on the item's URL.
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/lecture", started.dataString)
    }

    @Test fun downloadsFileForOfflineAndRemovesCopy() {
        val id = note("للمراجعة", "محتوى المراجعة")
        launch("student")
        click(action("تنزيل أوفلاين", "file_card_$id"))
        // After the download, the card offers the offline copy, and the store keeps the note body.
        waitFor(action("فتح النسخة الأوفلاين", "file_card_$id"))
        assertEquals("محتوى المراجعة", OfflineDownloadsStore(context).offlineFiles.value.single().noteContent)
        open("file_card_$id")
        click(hasText("حذف من التنزيلات"))
        click(hasText("إغلاق"))
        // Removing the download from the file dialog turns the card action back to download and
        // empties the store.
        waitFor(action("تنزيل أوفلاين", "file_card_$id"))
        assertEquals(0, OfflineDownloadsStore(context).offlineFiles.value.size)
    }

    @Test fun downloadsWholeFolderForOffline() {
        val id = folder("مراجعة نهائية")
        note("أولى", folder = id)
        note("ثانية", folder = id)
        launch("student")
        click(action("تنزيل المجلد أوفلاين", "folder_card_$id"))
        // Both notes in the folder must be saved, reported as 2 of 2.
        waitFor(hasText("تم حفظ 2 من 2 ملفات للمشاهدة أوفلاين"))
        assertEquals(setOf("أولى", "ثانية"), OfflineDownloadsStore(context).offlineFiles.value.map { it.name }.toSet())
        // Saves that overlap on the IO dispatcher each keep their index entry.
        val store = OfflineDownloadsStore(context)
        runBlocking { (1..40).map { async(Dispatchers.IO) { store.saveBytes("c-$it", "نسخة $it", "note", "text/plain", "نص".toByteArray()) } }.awaitAll() }
        // The 2 folder notes plus 40 concurrent saves must give 42 entries.
        assertEquals(42, OfflineDownloadsStore(context).offlineFiles.value.size)
    }

    @Test fun memberWithoutPermissionsSeesNoManageControls() {
        val id = folder("عامة")
        val file = note("ملاحظة")
        launch("student")
        waitFor(hasTestTag("folder_card_$id"))
        // Until the profile arrives a null profile grants everything; wait for it to take the controls away.
        waitFor(hasTestTag("drive_new_folder"), present = false)
        // None of the four create buttons and neither folder action may show, and the file dialog
        // has no delete button or name field.
        listOf("drive_new_folder", "drive_upload_photo", "drive_add_link", "drive_new_note").forEach { rule.onNodeWithTag(it).assertDoesNotExist() }
        rule.onNode(action("تعديل المجلد", "folder_card_$id")).assertDoesNotExist()
        rule.onNode(action("حذف المجلد", "folder_card_$id")).assertDoesNotExist()
        open("file_card_$file")
        waitFor(hasTestTag("file_preview_dialog"))
        rule.onNodeWithTag("file_delete_button").assertDoesNotExist()
        rule.onNodeWithTag("file_name_input").assertDoesNotExist()
    }

    @Test fun favoritesShowStarredWithSearchTabsOpenInDriveAndBack() {
        val physics = folder("فيزياء", subject = "علوم")
        note("الحركة", folder = physics)
        note("القوى", folder = physics)
        val starred = note("قوانين نيوتن")
        note("غير مفضل")
        // The student's favourites are set through the API: the physics folder and one note.
        api("PUT", "/favorites", JSONObject().put("itemId", physics).put("itemType", "folder").put("isFavorite", true), "student")
        api("PUT", "/favorites", JSONObject().put("itemId", starred).put("itemType", "file").put("isFavorite", true), "student")
        launch("student")
        click(hasTestTag("drive_open_favorites"))
        waitFor(hasTestTag("favorites_screen"))
        waitFor(hasTestTag("file_card_$starred"))
        rule.onNodeWithText("غير مفضل").assertDoesNotExist()
        // The folder card must count the two notes inside it.
        waitFor(hasText("2 عناصر") and hasAnyAncestor(hasTestTag("folder_card_$physics")))
        waitFor(hasTestTag("favorites_search_input"))
        // The query is the folder's subject tag: the folder must stay and the starred note must
        // go.
        rule.onNodeWithTag("favorites_search_input").performTextInput("علوم")
        waitFor(hasTestTag("file_card_$starred"), present = false)
        waitFor(hasTestTag("folder_card_$physics"))
        rule.onNodeWithTag("favorites_search_input").performTextClearance()
        click(hasTestTag("favorites_chip_images"))
        waitFor(hasTestTag("folder_card_$physics"), present = false)
        click(hasTestTag("favorites_chip_folders"))
        // Opening a folder from Favorites goes to the drive inside that folder, as its breadcrumb
        // shows.
        open("folder_card_$physics")
        waitFor(hasTestTag("breadcrumb_$physics"))
        click(hasTestTag("drive_open_favorites"))
        click(hasTestTag("favorites_back_button"))
        waitFor(hasTestTag("drive_screen"))
        click(hasTestTag("drive_open_favorites"))
        // The images tab is empty here, and its Browse Dashboard button must leave Favorites for
        // the drive.
        click(hasTestTag("favorites_chip_images"))
        click(hasText("Browse Dashboard"))
        waitFor(hasTestTag("favorites_screen"), present = false)
        waitFor(hasTestTag("drive_screen"))
    }

    @Test fun offlineVaultListsOpensAndRemovesDownloads() {
        // Seeds the offline store directly before launch, with the note text as the body, so the
        // vault lists it without any download.
        runBlocking { OfflineDownloadsStore(context).saveBytes("i-9", "ملخص محفوظ", "note", "text/plain", "نص محفوظ".toByteArray(), "نص محفوظ") }
        launch("student")
        click(hasTestTag("nav_tab_offline"))
        click(hasTestTag("offline_file_i-9"))
        waitFor(hasTestTag("offline_viewer_note") and hasText("نص محفوظ"))
        click(hasText("إغلاق"))
        click(hasTestTag("offline_delete_i-9"))
        waitFor(hasTestTag("offline_file_i-9"), present = false)
        assertEquals(0, OfflineDownloadsStore(context).offlineFiles.value.size)
    }

    /**
     * Builds a 16x16 JPEG at quality 90.
     */
    private fun jpeg(): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }
}
