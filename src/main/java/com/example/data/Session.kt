/*
 * Holds a single process-wide login session. init loads the token, display name and user id from
 * private preferences once. save and clear update both memory and disk, and the user id is
 * published as a StateFlow so observers react to login and logout.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// ════════════════════════════════════════════════════════════════════════════
//  تخزين الجلسة — التوكن + بيانات المستخدم الأساسية
//  يُحفظ في SharedPreferences حتى تبقى الجلسة بعد إغلاق التطبيق.
// ════════════════════════════════════════════════════════════════════════════
object Session {
    private var prefs: SharedPreferences? = null
    private val _userId = MutableStateFlow("")
    val userId: StateFlow<String> = _userId
    var token: String = ""; private set
    var displayName: String = ""; private set

    fun init(context: Context) {
        // Repeated calls do nothing once preferences are loaded; save or clear before init change
        // only memory, because prefs is still null.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)
        token = p.getString("token", "") ?: ""
        displayName = p.getString("name", "") ?: ""
        // The stored uid is restored only when a token exists, so an empty token always gives an
        // empty user id.
        _userId.value = if (token.isNotEmpty()) p.getString("uid", "") ?: "" else ""
        prefs = p
    }

    fun save(token: String, uid: String, name: String) {
        this.token = token
        this.displayName = name
        prefs?.edit()
            ?.putString("token", token)
            ?.putString("uid", uid)
            ?.putString("name", name)
            ?.apply()
        _userId.value = uid
    }

    fun clear() {
        this.token = ""
        this.displayName = ""
        prefs?.edit()?.clear()?.apply()
        _userId.value = ""
    }
}
