/*
 * Robolectric UI tests that launch the main activity against a stub HTTP server and drive the
 * Account tab through Compose semantics. Before each test a fresh stub starts, the app is pointed
 * at it through the api.base system property, and the static preferences field of Session is
 * cleared. openHub then writes a saved session, launches the activity and opens the hub. waitFor
 * and click run the paused main looper while polling the semantics tree, and post and user let a
 * test change server data and read it back under the store's lock. The tests check on-screen text,
 * the stub's stored users and the notifications that were posted.
 */
package com.example.ui.hub

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.Session
import com.example.data.repository.GlassDriveRepository
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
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

/** Account hub and user search, driven from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    /**
     * An empty rule holds no activity of its own: ActivityScenario in openHub supplies the
     * activity, and the rule only finds and drives its Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubServer
    /**
     * Set by openHub, which each test calls before any screen step.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun startStub() {
        stub = StubServer.start()
        // Set before any activity launches, so the app sends its requests to this test's stub.
        System.setProperty("api.base", stub.baseUrl)
        // Session is one object per JVM: let its init read this test's preferences.
        Session::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    }

    @After fun stopStub() {
        // The activity is closed before its server stops.
        scenario.close()
        stub.stop()
    }

    /** Starts the app signed in as [username] (saved session) and opens the Account tab. */
    private fun openHub(username: String) {
        // commit writes synchronously, so the token, uid and name are stored before the activity
        // starts and reads them. The uid is the username with a u- prefix, which matches ids such
        // as u-student below.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putString("token", stub.tokenFor(username)).putString("uid", "u-$username").putString("name", username).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Moves the Compose test clock forward 2,000 ms once before polling, so anything timed by
        // that clock at start has already elapsed.
        rule.mainClock.advanceTimeBy(2_000)
        waitFor(hasTestTag("nav_tab_hub"))
        rule.onNodeWithTag("nav_tab_hub").performClick()
        waitFor(hasTestTag("hub_profile_card"))
    }

    /** Lets the main-thread timers and network answers run until [matcher] shows (or is gone). */
    private fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false, merged: Boolean = false) = rule.waitUntil(20_000) {
        // The main looper is paused, so each poll advances it by 200 ms. This runs posted tasks
        // and delayed timers; without it, answers posted back to the main thread would never reach
        // the UI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The unmerged tree is used by default so tags on inner nodes are found; merged is for
        // rows whose children merge into one node. The check passes when nothing matches and gone
        // is true, or something matches and gone is false. After 20,000 ms, waitUntil fails the
        // test.
        rule.onAllNodes(matcher, useUnmergedTree = !merged).fetchSemanticsNodes().isEmpty() == gone
    }

    /** Clicks [tag] through its click action (the floating nav bar may lie over a node scrolled just into view). */
    private fun click(tag: String) {
        waitFor(hasTestTag(tag))
        // The semantics action calls the node's click handler directly, with no touch at a screen
        // position, so a node lying on top cannot take the click.
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Sends [body] to the stub as the admin, as another client of the server would. */
    private fun post(path: String, body: JSONObject): JSONObject {
        // Each call opens its own connection. The admin token makes these the admin's requests,
        // whoever the app is signed in as.
        val c = URL(stub.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ${stub.tokenFor("admin")}")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // With an error status, HttpURLConnection's inputStream throws an IOException, so a
        // refused request fails the test here.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * getValue throws if the id is missing, so a wrong id fails the test at once.
     */
    private fun user(id: String) = synchronized(stub.store) { stub.store.users.getValue(id) }

    @Test fun hubShowsProfileAndCounts() {
        // Two folders are created on the server before launch, so the hub's folder count should
        // read 2.
        repeat(2) { post("/folders", JSONObject().put("name", "مادة $it")) }
        openHub("admin")
        waitFor(hasText("مدير المنصة"))
        rule.onNodeWithText("@admin").assertExists()
        rule.onNodeWithText("الدور: أدمن").assertExists()
        // Counts rows merge their label and number.
        waitFor(hasTestTag("hub_count_folders") and hasText("2"), merged = true)
        // The expected user count is read from the stub's store, so it follows however many
        // accounts the stub holds.
        waitFor(hasTestTag("hub_count_users") and hasText(stub.store.users.size.toString()), merged = true)
    }

    @Test fun editProfileChecksUsernameSavesAndShowsSaveError() {
        openHub("student")
        click("hub_edit_profile_button")
        rule.onNodeWithTag("profile_display_name_input").performTextClearance()
        rule.onNodeWithTag("profile_display_name_input").performTextInput("طالب جديد")
        val usernameInput = rule.onNodeWithTag("profile_username_input")
        usernameInput.performTextClearance()
        usernameInput.performTextInput("sara")
        // sara already belongs to another account, so the check shows the taken text.
        waitFor(hasText("مستخدم"))
        usernameInput.performTextClearance()
        usernameInput.performTextInput("late_taken")
        // late_taken is free at this point, so the check shows the available text.
        waitFor(hasText("متاح"))
        // Another account takes the name between the check and the save: the server refuses it.
        synchronized(stub.store) { user("u-sara").put("username", "late_taken") }
        click("save_profile_button")
        // The save error appears even though the earlier check passed, so the server's answer is
        // what decides.
        waitFor(hasTestTag("profile_save_error"))
        // A taken name offers alternatives; a picked one replaces the field and is checked again.
        usernameInput.performTextClearance()
        usernameInput.performTextInput("admin")
        waitFor(hasText("مستخدم"))
        // The list for admin includes admin_2, so the suggestions use numbered suffixes.
        rule.onNodeWithText("@admin_2").assertExists()
        // A name of the full 40 characters is cut before the suffix.
        assertEquals(listOf("x".repeat(38) + "_1", "x".repeat(38) + "_2", "x".repeat(38) + "_3"),
            GlassDriveRepository.suggestAlternativeUsernames(" @" + "x".repeat(40)))
        rule.onNodeWithText("@admin_1").performClick()
        // Picking a chip writes the name into the field without the @ shown on the chip.
        usernameInput.assert(hasText("admin_1"))
        waitFor(hasText("متاح"))
        click("save_profile_button")
        // The dialog closing marks a successful save. The stored user is then read to confirm that
        // the server got both fields.
        waitFor(hasTestTag("edit_profile_dialog"), gone = true)
        assertEquals("admin_1", user("u-student").getString("username"))
        assertEquals("طالب جديد", user("u-student").getString("displayName"))
        waitFor(hasText("@admin_1"))
    }

    @Test fun adminChangesRoleAndPermissionsFromSearchCard() {
        openHub("admin")
        click("hub_user_search_button")
        waitFor(hasTestTag("username_search_input"))
        // Only a full username finds an account, whatever its case.
        rule.onNodeWithTag("username_search_input").performTextInput("STUDENT")
        waitFor(hasTestTag("searched_user_card_u-student"))
        // performTextReplacement replaces the whole field text, so the query becomes exactly stu.
        rule.onNodeWithTag("username_search_input").performTextReplacement("stu")
        // The card found before must disappear, because a prefix of a username finds nothing.
        waitFor(hasTestTag("searched_user_card_u-student"), gone = true)
        waitFor(hasText("لا يوجد مستخدم باليوزر @stu"))
        // A leading @ is accepted and still finds sara.
        rule.onNodeWithTag("username_search_input").performTextReplacement("@sara")
        waitFor(hasTestTag("manage_user_button_u-sara"))
        click("manage_user_button_u-sara")
        // Only the editor chip is chosen. The checks below show which permission flags the server
        // stores for that role.
        click("role_chip_editor")
        click("save_permissions_button")
        waitFor(hasTestTag("admin_permissions_dialog"), gone = true)
        assertEquals("editor", user("u-sara").getString("role"))
        // Editor gets canManageFolders but not canPinAndDelete.
        assertTrue(user("u-sara").getBoolean("canManageFolders"))
        assertFalse(user("u-sara").getBoolean("canPinAndDelete"))
        // The editor role text then appears on screen.
        waitFor(hasText("الدور: محرر"))
    }

    @Test fun memberSearchFindsFullUsernameOnlyWithoutManageControl() {
        openHub("student")
        click("hub_user_search_button")
        waitFor(hasTestTag("username_search_input"))
        rule.onNodeWithTag("username_search_input").performTextInput("sara")
        waitFor(hasTestTag("searched_user_card_u-sara"))
        // A member sees the found card but no manage button, which the admin test does see.
        rule.onNodeWithTag("manage_user_button_u-sara").assertDoesNotExist()
        rule.onNodeWithTag("username_search_input").performTextClearance()
        // An unknown name, even with @, shows the no-match node.
        rule.onNodeWithTag("username_search_input").performTextInput("@nobody")
        waitFor(hasTestTag("user_search_no_match"))
    }

    @Test fun opensOfflineVaultAndComesBack() {
        openHub("student")
        click("hub_offline_vault_button")
        waitFor(hasTestTag("offline_vault_screen"))
        click("offline_back_button")
        // The back button returns to the hub screen itself.
        waitFor(hasTestTag("student_hub_screen"))
    }

    @Test fun notificationPermissionSampleAndNewChatMessage() {
        // The admin creates the channel with allowMembersSend before launch, so the student's app
        // has it from its first load.
        val channel = post("/channels", JSONObject().put("title", "مذاكرة").put("allowMembersSend", true)).getString("id")
        openHub("student")
        rule.onNodeWithText("الإشعارات غير مفعّلة").assertExists()
        var atStart: Any? = null
        // The last request before the click is kept, so the check below can tell that the click
        // made a new request.
        scenario.onActivity { atStart = shadowOf(it).lastRequestedPermission }
        click("hub_request_notifications_button")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // This compares references: the request must be a different object.
            assertTrue(request !== atStart)
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            // Granting on the shadow application makes later permission checks return granted. The
            // result callback is then delivered by hand, because no system dialog answers it.
            shadowOf(activity.application as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor(hasText("الإشعارات مفعّلة"))
        click("hub_sample_notification_button")
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)!!
        val posted = shadowOf(manager)
        // Polls like waitFor, but on the shadow manager's list of posted notifications, and needs
        // the exact count.
        fun waitForNotifications(count: Int) = rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            posted.allNotifications.size == count
        }
        waitForNotifications(1)
        // The sample notification's channel must be registered with the manager.
        assertTrue(manager.getNotificationChannel(posted.allNotifications.single().channelId) != null)
        // Another user writes in a channel the app already shows: a second notification follows.
        waitFor(hasTestTag("hub_count_chats") and hasText("1"), merged = true)
        post("/channels/$channel/messages", JSONObject().put("text", "موعد المراجعة"))
        waitForNotifications(2)
        // android.text is the notification's text extra. One notification must carry the posted
        // message text.
        assertTrue(posted.allNotifications.any { it.extras.getCharSequence("android.text").toString().contains("موعد المراجعة") })
    }
}
