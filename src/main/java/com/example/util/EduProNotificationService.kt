/*
 * Watches one user's chat channels, files and folders through the repository and turns new chat
 * messages from other users into banner and system notifications. On creation the service
 * initialises the session and removes any leftover ongoing notification, and every start command
 * stops it again. The observation runs in one coroutine job on an IO scope; the job and the uid it
 * watches are kept together, so a repeat call for the same live uid does nothing and a new uid
 * replaces the old job. Companion helpers schedule broadcasts with the restart action, either once
 * after a delay or about every minute.
 */
package com.example.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.example.data.Session
import com.example.data.repository.GlassDriveRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest

class EduProNotificationService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; the scope itself is
     * cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy because applicationContext cannot be used until the service is attached, so the
     * repository is built on first use.
     */
    internal val repository by lazy { GlassDriveRepository(applicationContext) }

    /**
     * observerJob and observedUid change together; stopRealtimeObservers resets both.
     */
    private var observerJob: Job? = null
    private var observedUid: String? = null

    override fun onCreate() {
        super.onCreate()
        Session.init(applicationContext)
        clearAnyLegacyOngoingNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service stops as soon as it is started, and START_NOT_STICKY tells the system not to
        // recreate it after a kill.
        stopSelf()
        return START_NOT_STICKY
    }

    private fun clearAnyLegacyOngoingNotification() {
        // Each call is wrapped separately, so a failure in one still lets the other run and
        // onCreate finishes.
        runCatching { stopForeground(true) }
        runCatching {
            NotificationManagerCompat.from(applicationContext)
                .cancel(AppNotificationHelper.BG_SERVICE_NOTIFICATION_ID)
        }
    }

    private fun startRealtimeObserversForUser(uid: String) {
        // Only a still-active job for the same uid is reused; a finished or cancelled job is
        // started again.
        if (observedUid == uid && observerJob?.isActive == true) return
        observedUid = uid
        observerJob?.cancel()

        observerJob = serviceScope.launch {
            // After an error the channel flow completes instead of throwing, which also ends the
            // combine below.
            val channelsFlow = repository.observeChannels(uid)
                .catch { error -> handleChannelsError(error) }

            val listTransform = ChannelListTransform(this@EduProNotificationService, uid)
            // distinctUntilChanged skips identical id lists, and transformLatest cancels the
            // running transform when a new list arrives.
            val channelMessagesFlow = ChannelIdsFlow(channelsFlow)
                .distinctUntilChanged()
                .transformLatest { channelIds -> with(listTransform) { transform(channelIds) } }

            launch {
                // combine emits only after both flows have produced a value, then again whenever
                // either flow emits.
                combine(channelsFlow, channelMessagesFlow) { channels, messagesByChannel ->
                    channels to messagesByChannel
                }.catch { error ->
                    Log.w(TAG, "Service combine messages error: ${error.message}")
                }.collect { (channels, messagesByChannel) ->
                    channels.forEach channelLoop@{ channel ->
                        AppNotificationHelper.processChannelCountSnapshot(
                            context = applicationContext,
                            channelId = channel.id,
                            currentCount = channel.messageCount
                        )
                        // A channel with no messages entry still has its count snapshot processed
                        // but gets no message notifications.
                        val latestMessages = messagesByChannel[channel.id] ?: return@channelLoop
                        val snapshotIds = latestMessages.map { it.id }
                        // The helper decides which ids from this snapshot may notify; the set
                        // makes the membership test below cheap.
                        val allowedIds = AppNotificationHelper.processChannelMessagesSnapshot(
                            context = applicationContext,
                            channelId = channel.id,
                            messageIds = snapshotIds
                        ).toSet()

                        // Messages with a blank sender or sent by the observed user never raise a
                        // notification.
                        latestMessages
                            .filter { it.id in allowedIds }
                            .filter { it.userId.isNotBlank() && it.userId != uid }
                            .forEach { message ->
                                val preview = repository.formatNotificationPreview(message)
                                // A blank preview falls back to a fixed generic message text.
                                AppNotificationHelper.emitBannerAndSystemNotification(
                                    applicationContext,
                                    AppNotificationEvent.NewChatMessage(
                                        messageId = message.id,
                                        channelId = channel.id,
                                        channelTitle = channel.title,
                                        senderName = message.senderName,
                                        messagePreview = preview.ifBlank { "رسالة جديدة في المجموعة" }
                                    )
                                )
                            }
                    }
                }
            }

            // New files and folders raise study-content notifications while the job lives.
            launch { observeFilesForUser(uid) }
            // Both observers are children of observerJob and stop when it is cancelled.
            launch { observeFoldersForUser(uid) }
        }
    }

    private fun stopRealtimeObservers() {
        // Clearing the uid first means the next start call for any user passes the guard.
        observedUid = null
        observerJob?.cancel()
        observerJob = null
    }

    override fun onDestroy() {
        stopRealtimeObservers()
        // This runs after the observers stop, so nothing else is launched on the scope once it is
        // cancelled.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "EduProNotifService"
        const val ACTION_RESTART_SYNC = "com.example.action.RESTART_EDUPRO_NOTIFICATION_SYNC"

        fun startIfEligible(context: Context) {
            // خدمة الإشعارات الدائمة معطلة.
        }

        fun scheduleServiceRestart(context: Context, delayMs: Long = 2500L) {
            try {
                // Without an AlarmManager it returns silently, and nothing is scheduled.
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val restartIntent = Intent(context, EduProNotificationReceiver::class.java).apply {
                    action = ACTION_RESTART_SYNC
                }
                // The request code differs from the periodic alarm's, so the two PendingIntents
                // stay separate even though the intents match.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    7721,
                    restartIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // With the default delay of 2500, it fires about 2.5 s after now on the elapsed
                // clock, waking the device if needed; a second call replaces the earlier alarm.
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMs,
                    pendingIntent
                )
            } catch (e: Exception) {
                Log.w(TAG, "Failed to schedule service restart: ${e.message}")
            }
        }

        fun schedulePeriodicWakeup(context: Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val restartIntent = Intent(context, EduProNotificationReceiver::class.java).apply {
                    action = ACTION_RESTART_SYNC
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    7722,
                    restartIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // The first broadcast comes about 60 s from now and then roughly every 60 s, and
                // the system may shift or batch the exact times.
                alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 60_000L,
                    60_000L,
                    pendingIntent
                )
            } catch (e: Exception) {
                // Scheduling errors are only logged, so callers never see an exception.
                Log.w(TAG, "Failed to schedule periodic wakeup: ${e.message}")
            }
        }
    }
}
