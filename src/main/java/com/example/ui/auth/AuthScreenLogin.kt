/*
 * Logs in through the repository and saves the token and user to Session on success. On failure it
 * clears the loading flag and puts a user-facing message into the screen's state.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState
import com.example.data.Session
import com.example.data.repository.ApiException
import com.example.data.repository.GlassDriveRepository
import kotlinx.coroutines.CancellationException

internal suspend fun loginFromAuthScreen(
    repo: GlassDriveRepository,
    onAuthSuccess: () -> Unit,
    username: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>
) {
    try {
        val res = repo.login(username.value, password.value)
        val user = res.optJSONObject("user")
        // getString throws when token is missing; that exception reaches the generic branch and
        // shows the connection message.
        val token = res.getString("token")
        val userId = user?.optString("id") ?: ""
        val displayName = user?.optString("displayName") ?: ""
        Session.save(token, userId, displayName)
        isLoading.value = false
        onAuthSuccess()
    } catch (e: ApiException) {
        isLoading.value = false
        errorMsg.value =
            when (e.status) {
                429 -> "محاولات كثيرة، انتظر دقيقة ثم حاول مرة أخرى"
                // Both 400 and 401 show the wrong-credentials message, and any other status shows
                // a server-busy message.
                401, 400 -> "اسم المستخدم أو كلمة المرور غير صحيحة"
                else -> "السيرفر مشغول الآن، حاول بعد قليل"
            }
    } catch (c: CancellationException) {
        // Cancellation is rethrown and leaves isLoading and errorMsg unchanged.
        throw c
    } catch (ex: Exception) {
        isLoading.value = false
        errorMsg.value = "تعذر الاتصال بالسيرفر، تأكد من الإنترنت"
    }
}
