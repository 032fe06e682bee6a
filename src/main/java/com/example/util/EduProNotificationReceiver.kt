/*
 * Declares a broadcast receiver whose onReceive ignores every intent delivered to it.
 */
package com.example.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class EduProNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Intentionally does nothing.
    }
}
