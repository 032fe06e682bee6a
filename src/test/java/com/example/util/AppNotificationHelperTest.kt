/*
 * Robolectric tests for AppNotificationHelper. The first test checks that a chat-message event
 * posts nothing while POST_NOTIFICATIONS is denied. Once the permission is granted, the same event
 * emitted twice must leave exactly one notification, on the high-importance messages channel, with
 * the expected title, text and a loadable icon. The second test checks that message and study-item
 * snapshots report nothing on first sight and afterwards only the ids they have not seen before,
 * even for long lists.
 */
package com.example.util

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppNotificationHelperTest {
    @Test
    fun chatMessagePostsOnceOnTheMessagesChannelAndOnlyWithPermission() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val event = AppNotificationEvent.NewChatMessage("m-helper-1", "c-1", "مذاكرة", "سارة", "مرحبا")

        // The manager's shadow records every posted notification, so an empty list proves the
        // denied permission stopped the post.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppNotificationHelper.showNotification(app, event)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppNotificationHelper.emitBannerAndSystemNotification(app, event)
        AppNotificationHelper.emitBannerAndSystemNotification(app, event)
        // single() throws unless exactly one notification remains after the two identical emits,
        // so a second copy of the same event must not add another.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals(AppNotificationHelper.CHANNEL_MESSAGES_ID, posted.channelId)
        assertEquals("رسالة جديدة • مذاكرة", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("سارة: مرحبا", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(posted.smallIcon.loadDrawable(app))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(AppNotificationHelper.CHANNEL_MESSAGES_ID).importance)
    }

    @Test
    fun snapshotsLargerThanTheStoredCapReportOnlyTheNewIds() {
        val app = RuntimeEnvironment.getApplication()
        val messages = (1..350).map { "m$it" }
        // The first snapshot of a channel only records its 350 ids and reports none. The next call
        // must report just m351, and the third just m352, which requires m351 to have been kept
        // from the call before.
        assertEquals(emptyList<String>(), AppNotificationHelper.processChannelMessagesSnapshot(app, "c-big", messages))
        assertEquals(listOf("m351"), AppNotificationHelper.processChannelMessagesSnapshot(app, "c-big", messages + "m351"))
        assertEquals(listOf("m352"), AppNotificationHelper.processChannelMessagesSnapshot(app, "c-big", messages + "m351" + "m352"))
        val items = (1..450).map { "f$it" }
        // Same check for study items, under its own key and with 450 ids, so it does not overlap
        // the channel's record.
        assertEquals(emptyList<String>(), AppNotificationHelper.processStudyItemsSnapshot(app, "files_u", items))
        assertEquals(listOf("f451"), AppNotificationHelper.processStudyItemsSnapshot(app, "files_u", items + "f451"))
        assertEquals(listOf("f452"), AppNotificationHelper.processStudyItemsSnapshot(app, "files_u", items + "f451" + "f452"))
    }
}
