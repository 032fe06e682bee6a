/*
 * Shows a centred glass card with a username field, a password field, an optional error line and a
 * sign-in button, all driven by four remembered state holders. Pressing the button sets the
 * loading flag and clears the error, then launches loginFromAuthScreen in this composable's
 * coroutine scope. That function receives the repository and the MutableState holders themselves,
 * not copies of their values, so what it reads and writes is the same state the form renders.
 * While the loading flag is true, both fields and the button are disabled and the button shows a
 * spinner instead of its label. Editing either field clears any shown error.
 */
package com.example.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.repository.GlassDriveRepository
import com.example.ui.components.GlassAuroraBackground
import com.example.ui.components.GlassCard
import com.example.ui.components.VibrantCircleIcon
import com.example.ui.theme.LocalGlassTokens
import com.example.ui.theme.VibrantPurpleStart
import kotlinx.coroutines.launch

/**
 * Sign-in form: username, password and a button. The call and its messages are in
 * loginFromAuthScreen; on success the session is saved and [onAuthenticated] runs.
 */
@Composable
fun AuthScreen(
    onAuthenticated: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalGlassTokens.current
    val context = LocalContext.current
    // Remembered so one repository instance lasts across recompositions instead of being rebuilt
    // on every frame. It is built on the application context rather than the screen's own context.
    val repo = remember { GlassDriveRepository(context.applicationContext) }
    // Coroutines launched from this scope are cancelled when AuthScreen leaves the composition, so
    // a sign-in still running at that point is stopped with it.
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Gates both text fields and the button. It is set to true synchronously in the click handler,
    // so the button is already disabled on the next recomposition, before the launched call has
    // done anything.
    val isLoading = remember { mutableStateOf(false) }
    // An empty string means there is no error; the red message text is composed only while this is
    // non-empty.
    val errorMsg = remember { mutableStateOf("") }

    // The test tag is added onto the caller's modifier, so any modifiers passed in are kept and
    // the tag is chained after them.
    GlassAuroraBackground(modifier = modifier.testTag("auth_screen")) {
        // Centred inside the background. The safe drawing padding keeps the card clear of system
        // bars and cutouts, and the 460dp width cap stops it stretching across wide screens.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .safeDrawingPadding()
                .padding(24.dp)
                .widthIn(max = 460.dp),
        ) {
            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                corner = RoundedCornerShape(28.dp),
                elevated = true,
                innerPadding = PaddingValues(24.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    VibrantCircleIcon(imageVector = Icons.Rounded.AutoStories, accentColor = VibrantPurpleStart, size = 64.dp)
                    Text(
                        text = "تسجيل الدخول",
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                        color = tokens.textPrimary,
                    )
                    OutlinedTextField(
                        value = username.value,
                        onValueChange = { username.value = it; errorMsg.value = "" },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("auth_username_input"),
                        label = { Text("اسم المستخدم") },
                        leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) },
                        singleLine = true,
                        enabled = !isLoading.value,
                        shape = RoundedCornerShape(16.dp),
                    )
                    // The password field is masked by PasswordVisualTransformation and asks for a
                    // password keyboard; its value is still stored in plain text in the password
                    // state holder.
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it; errorMsg.value = "" },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("auth_password_input"),
                        label = { Text("كلمة المرور") },
                        leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
                        singleLine = true,
                        enabled = !isLoading.value,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(16.dp),
                    )
                    if (errorMsg.value.isNotEmpty()) {
                        Text(
                            text = errorMsg.value,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.testTag("auth_error_text"),
                        )
                    }
                    // The flag and error are reset before the coroutine starts, so the spinner
                    // shows and the old message is gone even while the call is still suspended.
                    Button(
                        onClick = {
                            isLoading.value = true
                            errorMsg.value = ""
                            scope.launch {
                                // The holders are passed by reference, so this call can read the
                                // current username and password and write back the loading flag
                                // and any error text.
                                loginFromAuthScreen(repo, onAuthenticated, username, password, isLoading, errorMsg)
                            }
                        },
                        enabled = !isLoading.value,
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .testTag("auth_login_button"),
                    ) {
                        // While loading, a 22dp white spinner takes the place of the button's text
                        // label.
                        if (isLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = Color.White)
                        } else {
                            Text("دخول", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                        }
                    }
                }
            }
        }
    }
}
