/*
 * Turns chat message and study content events into system notifications and an in-app banner
 * stream, and remembers what was seen so that items are announced once. The snapshot methods
 * compare current ids or a count with baselines kept per channel or category in one preferences
 * file, and return only what is new. emitBannerAndSystemNotification drops events whose key was
 * seen before, then publishes to liveBannerEvents and calls showNotification. This object's
 * monitor guards the preference updates and the in-memory set.
 */
package com.example.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AppNotificationHelper {
    /**
     * Used both to create channels and to build notifications; a changed id makes a new channel
     * rather than renaming one.
     */
    const val CHANNEL_MESSAGES_ID = "edupro_messages_channel_v2"
    const val CHANNEL_CONTENT_ID = "edupro_content_channel_v2"
    const val CHANNEL_BG_SYNC_ID = "edupro_bg_sync_channel_v1" // Legacy channel; only referenced to delete it.
    /**
     * Notification id cancelled by ensureNotificationChannels on every call.
     */
    const val BG_SERVICE_NOTIFICATION_ID = 994102

    /**
     * Holds the recent dedupe keys plus the per-channel and per-category seen ids, init flags and
     * last counts.
     */
    private const val PREFS_NAME = "edupro_notification_cursors_v2"
    private const val KEY_RECENT_NOTIFIED_KEYS = "recent_notified_keys"

    // In-app banner stream; notification cursors and recent keys are persisted in shared preferences.
    private val _liveBannerEvents = MutableSharedFlow<AppNotificationEvent>(extraBufferCapacity = 16)
    /**
     * With no replay and a 16-slot extra buffer, tryEmit drops events that a slow collector cannot
     * take.
     */
    val liveBannerEvents: SharedFlow<AppNotificationEvent> = _liveBannerEvents.asSharedFlow()

    /**
     * Lives only as long as the process; the persisted key set catches repeats after a restart.
     */
    private val recentNotifiedMemorySet = mutableSetOf<String>()

    /**
     * Example: channelId "c1" and messageId "42" give the key "msg_c1_42", and a second call with
     * them returns early. Emission and posting run outside the lock.
     */
    fun emitBannerAndSystemNotification(context: Context, event: AppNotificationEvent) {
        // Only deduplicate against real ids. Blank and test ids yield an empty key and are never deduplicated.
        val eventKey = computeEventDedupeKey(event)
        synchronized(this) {
            if (eventKey.isNotBlank()) {
                if (!recentNotifiedMemorySet.add(eventKey)) return

                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // Copied before changing, since a set returned by getStringSet must not be
                // modified in place.
                val persistedKeys = prefs.getStringSet(KEY_RECENT_NOTIFIED_KEYS, emptySet())?.toMutableSet() ?: linkedSetOf()
                // Reached when an earlier process stored the key.
                if (!persistedKeys.add(eventKey)) return

                // Trim the persisted history once it grows past 400 entries.
                if (persistedKeys.size > 400) {
                    // Above 400 keys only 300 are written, which keeps the stored set bounded.
                    prefs.edit().putStringSet(KEY_RECENT_NOTIFIED_KEYS, persistedKeys.toList().takeLast(300).toSet()).apply()
                } else {
                    prefs.edit().putStringSet(KEY_RECENT_NOTIFIED_KEYS, persistedKeys).apply()
                }
            }
        }

        // With no replay, an event that has no active collector is not delivered as a banner; the
        // notification is posted regardless.
        _liveBannerEvents.tryEmit(event)
        showNotification(context, event)
    }

    /**
     * Blank or test_ ids give the empty key, which is never deduplicated; the channelId keeps
     * equal message ids in different channels apart.
     */
    private fun computeEventDedupeKey(event: AppNotificationEvent): String {
        return when (event) {
            is AppNotificationEvent.NewChatMessage -> {
                if (event.messageId.isBlank() || event.messageId.startsWith("test_")) "" else "msg_${event.channelId}_${event.messageId}"
            }
            is AppNotificationEvent.NewStudyContent -> {
                if (event.itemId.isBlank() || event.itemId.startsWith("test_")) "" else "content_${event.itemId}"
            }
        }
    }

    /** Returns chat message ids not seen before. The first snapshot of a channel only records a baseline. */
    @Synchronized
    fun processChannelMessagesSnapshot(
        context: Context,
        channelId: String,
        messageIds: List<String>
    ): List<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val initKey = "init_ch_$channelId"
        val idsKey = "seen_msgs_$channelId"
        val wasInitialized = prefs.getBoolean(initKey, false)
        val storedIds = prefs.getStringSet(idsKey, emptySet())?.toMutableSet() ?: linkedSetOf()
        // The first snapshot becomes the baseline and reports nothing, so existing messages do not
        // flood notifications.
        if (!wasInitialized) {
            storedIds.addAll(messageIds)
            prefs.edit()
                .putBoolean(initKey, true)
                .putStringSet(idsKey, (storedIds - messageIds + messageIds).toList().takeLast(maxOf(300, messageIds.size)).toSet())
                .apply()
            return emptyList()
        }
        // add returns false for stored ids and for repeats within this snapshot. Example: stored
        // {a, b} and snapshot [b, c, c, ""] return [c].
        val newlyArrived = messageIds.filter { it.isNotBlank() && storedIds.add(it) }
        // With nothing new, preferences are left untouched.
        if (newlyArrived.isNotEmpty()) {
            // The stored set is written only when something new arrived. It keeps every id of this
            // snapshot and fills up to 300 ids with older ones.
            prefs.edit().putStringSet(idsKey, (storedIds - messageIds + messageIds).toList().takeLast(maxOf(300, messageIds.size)).toSet()).apply()
        }
        return newlyArrived
    }

    /** Returns true only when the count has grown since the stored baseline. The first call only stores it. */
    @Synchronized
    fun processChannelCountSnapshot(context: Context, channelId: String, currentCount: Long): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val countKey = "last_count_$channelId"
        // Any Long is a valid count, so contains, not a default value, tells whether a baseline
        // exists.
        if (!prefs.contains(countKey)) {
            prefs.edit().putLong(countKey, currentCount).apply()
            return false
        }
        val previousCount = prefs.getLong(countKey, currentCount)
        // Example: with baseline 5, count 7 stores 7 and returns true; count 3 then stores 3 and
        // returns false, so a rise to 4 reports growth again.
        if (currentCount != previousCount) {
            prefs.edit().putLong(countKey, currentCount).apply()
        }
        return currentCount > previousCount
    }

    /** Returns study item ids not seen before. The first snapshot of a category only records a baseline. */
    @Synchronized
    fun processStudyItemsSnapshot(
        context: Context,
        categoryKey: String,
        itemIds: List<String>
    ): List<String> {
        // Same scheme as processChannelMessagesSnapshot, with category-scoped keys and a 400
        // minimum instead of 300.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val initKey = "init_items_$categoryKey"
        val idsKey = "seen_items_$categoryKey"
        val wasInitialized = prefs.getBoolean(initKey, false)
        val storedIds = prefs.getStringSet(idsKey, emptySet())?.toMutableSet() ?: linkedSetOf()
        if (!wasInitialized) {
            storedIds.addAll(itemIds)
            prefs.edit()
                .putBoolean(initKey, true)
                .putStringSet(idsKey, (storedIds - itemIds + itemIds).toList().takeLast(maxOf(400, itemIds.size)).toSet())
                .apply()
            return emptyList()
        }
        val newlyArrived = itemIds.filter { it.isNotBlank() && storedIds.add(it) }
        if (newlyArrived.isNotEmpty()) {
            prefs.edit().putStringSet(idsKey, (storedIds - itemIds + itemIds).toList().takeLast(maxOf(400, itemIds.size)).toSet()).apply()
        }
        return newlyArrived
    }

    /**
     * Runs before every post; recreating an existing channel id updates its name and description
     * but keeps the user's importance setting.
     */
    fun ensureNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // 1. Channel for Messaging Groups
            val msgChannel = NotificationChannel(
                CHANNEL_MESSAGES_ID,
                "رسائل المجموعات الدراسية",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "إشعارات فورية عند وصول رسائل جديدة في مجموعات المذاكرة"
                enableVibration(true)
                enableLights(true)
            }

            // 2. Channel for Study Uploads/Summaries
            val contentChannel = NotificationChannel(
                CHANNEL_CONTENT_ID,
                "المحتوى والملفات الجديدة",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "إشعارات عند نشر ملفات أو مجلدات أو ملخصات جديدة في الدرايف"
                enableVibration(true)
                enableLights(true)
            }

            notificationManager.createNotificationChannel(msgChannel)
            notificationManager.createNotificationChannel(contentChannel)

            // A failure while deleting this channel is ignored, so setup still finishes.
            runCatching { notificationManager.deleteNotificationChannel(CHANNEL_BG_SYNC_ID) }
        }

        // Cancel the legacy background service notification.
        runCatching { NotificationManagerCompat.from(context).cancel(BG_SERVICE_NOTIFICATION_ID) }
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // API 33 and later need the POST_NOTIFICATIONS grant; earlier versions check only whether
        // the user turned notifications off.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /**
     * Calling this directly skips the dedupe in emitBannerAndSystemNotification.
     */
    fun showNotification(context: Context, event: AppNotificationEvent) {
        ensureNotificationChannels(context)

        if (!hasNotificationPermission(context)) return

        // Build Intents for Deep Linking into app
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already on top, it is reused and gets the intent through
            // onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            when (event) {
                is AppNotificationEvent.NewChatMessage -> putExtra("open_channel_id", event.channelId)
                else -> {}
            }
        }

        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        val pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // The request code is event.hashCode(), so events with different hashes keep separate
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras on a match.
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            event.hashCode(),
            openIntent,
            pendingIntentFlag
        )

        // Ids hash the same strings as the dedupe keys, so a repeated message or item replaces its
        // notification; a blank message id falls back to the preview's hash.
        val (channelId, title, body, nId) = when (event) {
            is AppNotificationEvent.NewChatMessage -> Quadruple(
                CHANNEL_MESSAGES_ID,
                "رسالة جديدة • ${event.channelTitle}",
                event.messagePreview.ifBlank { "تم إرسال رسالة جديدة في المجموعة" }.let { pText ->
                    if (event.senderName.isNotBlank()) "${event.senderName}: $pText" else pText
                },
                (if (event.messageId.isNotBlank()) "msg_${event.channelId}_${event.messageId}"
                else "msg_${event.channelId}_${event.messagePreview.hashCode()}").hashCode()
            )
            is AppNotificationEvent.NewStudyContent -> Quadruple(
                CHANNEL_CONTENT_ID,
                event.title,
                event.subtitle,
                "content_${event.itemId}".hashCode()
            )
        }

        // From Android 8 the channel importance controls alerting; priority and defaults apply on
        // older versions.
        val notifBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_edupro_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (event is AppNotificationEvent.NewChatMessage) NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)

        try {
            NotificationManagerCompat.from(context).notify(nId, notifBuilder.build())
        } catch (e: SecurityException) {
            // Permission may be revoked after the check; the notification is skipped.
        }
    }

    // Simple tuple helper
    private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
}
