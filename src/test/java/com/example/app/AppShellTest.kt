/*
 * Runs Robolectric UI tests that launch MainActivity against a stub HTTP server and drive it
 * through test tags and texts. Each test starts a fresh stub, points the app at it through the
 * api.base system property, and resets Session's cached preferences. A saved session can be
 * written before launch, and the compose clock is advanced past the splash. waitFor polls the main
 * looper in fake time until a node appears or disappears. Some tests seed channels and messages by
 * calling the stub's API with a user's token, and they check the stub's store afterwards to
 * confirm what the app sent.
 */
package com.example.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.Session
import com.example.data.preferences.ThemePreferences
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The app shell (issue 5) driven through MainActivity against the stub API. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * The empty rule is used because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubServer
    /**
     * Null until a test launches the activity, so stopAll closes only what was opened.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun startStub() {
        stub = StubServer.start()
        // The stub's URL must be set before launch. syncFailureShowsBannerAndRetryClearsIt later
        // points this property elsewhere to make sync fail.
        System.setProperty("api.base", stub.baseUrl)
        // Session is one object per JVM: let its init read this test's (empty) preferences.
        Session::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    }

    @After fun stopAll() {
        // The activity is closed before the stub stops, so its polling does not hit a closed
        // server.
        scenario?.close()
        stub.stop()
    }

    /**
     * Throws NoSuchElementException when no stub user has that username.
     */
    private fun uid(username: String) = stub.store.users.values.first { it.getString("username") == username }.getString("id")

    /** Starts MainActivity, signed in as [username] by a saved session when given, and plays the splash out. */
    private fun launch(username: String? = null) {
        if (username != null) {
            // commit writes synchronously, so the token, uid and name are on disk before
            // MainActivity reads them at start.
            context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", stub.tokenFor(username))
                .putString("uid", uid(username)).putString("name", username).commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Advances 2000 ms of compose time.
        rule.mainClock.advanceTimeBy(2_000)
    }

    /** Lets the app's main-thread timers (polling) and the network answers run until [matcher] shows. */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) = rule.waitUntil(20_000) {
        // Each check moves the main looper 200 ms of fake time, so delayed polling and network
        // callbacks get to run. The overall limit is 20 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // When present is false, the wait is for the node to vanish. The unmerged tree also counts
        // text nodes nested inside merged ones.
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun tab(tag: String) {
        rule.onNodeWithTag(tag).performClick()
        // The tab's own tag is usually already on screen, so this mostly just idles the looper
        // once.
        waitFor(hasTestTag(tag))
    }

    private fun api(method: String, path: String, body: JSONObject, token: String): JSONObject {
        val c = URL(stub.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // HttpURLConnection's inputStream throws IOException on an error status, so a failed seed
        // call fails the test here.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test fun launchShowsSplashThenSignIn() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The splash must be shown before the clock advances.
        rule.onNodeWithTag("animated_splash_screen").assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        waitFor(hasTestTag("auth_screen"))
        // Once the 2000 ms have passed and the sign-in screen is up, the splash must be gone.
        rule.onNodeWithTag("animated_splash_screen").assertDoesNotExist()
    }

    @Test fun savedSessionOpensWorkspace() {
        launch("student")
        waitFor(hasTestTag("drive_screen"))
        // A saved token alone is enough to skip the sign-in screen.
        rule.onNodeWithTag("auth_screen").assertDoesNotExist()
    }

    @Test fun signInEmptyWrongThenRight() {
        launch()
        waitFor(hasTestTag("auth_screen"))
        rule.onNodeWithTag("auth_login_button").performClick()
        // An empty form shows the same error text as a wrong password.
        waitFor(hasText("اسم المستخدم أو كلمة المرور غير صحيحة"))
        rule.onNodeWithTag("auth_username_input").performTextInput("student")
        rule.onNodeWithTag("auth_password_input").performTextInput("wrong")
        rule.onNodeWithTag("auth_login_button").performClick()
        waitFor(hasText("اسم المستخدم أو كلمة المرور غير صحيحة"))
        rule.onNodeWithTag("auth_password_input").performTextReplacement("student123")
        rule.onNodeWithTag("auth_login_button").performClick()
        waitFor(hasTestTag("drive_screen"))
        // The signed-in id must be in memory as well as in the session preferences.
        assertEquals("u-student", Session.userId.value)
        assertEquals("u-student", context.getSharedPreferences("session", 0).getString("uid", ""))
    }

    @Test fun signOutReturnsToSignIn() {
        launch("student")
        tab("nav_tab_hub")
        waitFor(hasTestTag("hub_sign_out_button"))
        rule.onNodeWithTag("hub_sign_out_button").performScrollTo().performClick()
        waitFor(hasTestTag("auth_screen"))
        assertEquals("", Session.token)
        // The token is emptied in memory and removed from the preferences entirely, so reading it
        // gives the null default.
        assertEquals(null, context.getSharedPreferences("session", 0).getString("token", null))
    }

    @Test fun bottomBarSwitchesTabsAndBadgesUnreadChats() {
        val admin = stub.tokenFor("admin")
        val ch = api("POST", "/channels", JSONObject().put("title", "فيزياء").put("allowMembersSend", true), admin)
        // Three messages from the admin are posted before the student opens the app.
        repeat(3) { api("POST", "/channels/${ch.getString("id")}/messages", JSONObject().put("text", "سؤال $it"), admin) }
        launch("student")
        waitFor(hasTestTag("drive_screen"))
        // The student has read none of the three messages, so 3 messages minus 0 reads must show
        // as 3 under the chat tab.
        waitFor(hasText("3") and hasAnyAncestor(hasTestTag("nav_tab_chat")))
        tab("nav_tab_chat")
        waitFor(hasTestTag("study_chats_screen"))
        tab("nav_tab_offline")
        waitFor(hasTestTag("offline_vault_screen"))
        tab("nav_tab_hub")
        waitFor(hasTestTag("student_hub_screen"))
        tab("nav_tab_drive")
        waitFor(hasTestTag("drive_screen"))
    }

    @Test fun themeAndGridTogglesAreStored() {
        val prefs = ThemePreferences(context)
        val dark = runBlocking { prefs.isDarkGlassFlow.first() }
        val grid = runBlocking { prefs.isGridViewFlow.first() }
        launch("student")
        waitFor(hasTestTag("drive_screen"))
        // The second click saves the opposite of what the screen shows, so it proves the screen took the first.
        repeat(2) { i ->
            rule.onNodeWithContentDescription("تبديل المظهر").performClick()
            // Example: with a stored value of false, the first pass expects true and the second
            // expects false again.
            rule.waitUntil(5_000) { runBlocking { prefs.isDarkGlassFlow.first() } == (dark xor (i == 0)) }
            rule.onNodeWithTag("drive_toggle_view").performScrollTo().performClick()
            rule.waitUntil(5_000) { runBlocking { prefs.isGridViewFlow.first() } == (grid xor (i == 0)) }
            waitFor(hasTestTag("drive_screen"))
        }
    }

    @Test fun syncFailureShowsBannerAndRetryClearsIt() {
        launch("student")
        waitFor(hasTestTag("drive_screen"))
        // Port 1 on the local host refuses connections, so each sync request fails.
        System.setProperty("api.base", "http://127.0.0.1:1/api")
        waitFor(hasText("تعذر تحميل البيانات", substring = true))
        System.setProperty("api.base", stub.baseUrl)
        rule.onNodeWithText("إعادة المحاولة").performClick()
        // Retry succeeds against the stub again, and the banner must disappear.
        waitFor(hasText("تعذر تحميل البيانات", substring = true), present = false)
        // A sync failure must leave the user signed in.
        assertEquals("u-student", Session.userId.value)
    }

    @Test fun addLinkDialogCreatesDriveLinkAndSendsChatLink() {
        val ch = api("POST", "/channels", JSONObject().put("title", "روابط"), stub.tokenFor("admin")).getString("id")
        launch("admin")
        waitFor(hasTestTag("drive_add_link"))
        rule.onNodeWithTag("drive_add_link").performClick()
        rule.onNodeWithTag("link_url_input").performTextInput("https://example.org/notes")
        rule.onNodeWithTag("link_save_button").performClick()
        // The stub's store shows that the link reached the server.
        rule.waitUntil(10_000) { stub.store.items.values.any { it.optString("url") == "https://example.org/notes" } }
        // A link saved without a title is named by its URL on its card, above the URL line.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("https://example.org/notes"), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
        // The confirmation snackbar lies over the bottom bar until it times out.
        waitFor(hasText("تمت إضافة الرابط"))
        waitFor(hasText("تمت إضافة الرابط"), present = false)
        tab("nav_tab_chat")
        waitFor(hasTestTag("channel_row_$ch"))
        rule.onNodeWithTag("channel_row_$ch").performClick()
        waitFor(hasTestTag("chat_attach_button"))
        rule.onNodeWithTag("chat_attach_button").performClick()
        rule.onNodeWithText("إرسال رابط").performClick()
        rule.onNodeWithTag("link_url_input").performTextInput("https://example.org/q")
        rule.onNodeWithTag("link_title_input").performTextInput("سؤال")
        rule.onNodeWithTag("link_save_button").performClick()
        // Title and URL are sent as one message text, with the title on the first line and the URL
        // on the second.
        rule.waitUntil(10_000) { stub.store.messages[ch]!!.values.any { it.getString("text") == "سؤال\nhttps://example.org/q" } }
        // The dialog closes after sending.
        waitFor(hasTestTag("add_link_dialog"), present = false)
    }

    @Test fun viewModelMessagesShowInSnackbar() {
        launch("admin")
        waitFor(hasTestTag("drive_add_link"))
        rule.onNodeWithTag("drive_add_link").performClick()
        rule.onNodeWithTag("link_url_input").performTextInput("example.org")
        rule.onNodeWithTag("link_title_input").performTextInput("بلا بروتوكول")
        rule.onNodeWithTag("link_save_button").performClick()
        // A URL without a scheme is rejected with an error in the snackbar.
        waitFor(hasText("أدخل رابطاً صحيحاً"))
        // The stub's store has no item with that title, so nothing was sent to the server.
        assertTrue(stub.store.items.values.none { it.optString("title") == "بلا بروتوكول" })
    }
}
