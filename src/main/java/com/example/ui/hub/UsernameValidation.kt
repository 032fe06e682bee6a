/*
 * Turns the typed username and a UsernameAvailability result into feedback: a coloured status
 * pill, and a panel of format checks with suggestions when the name is taken. Neither draws
 * anything for blank text, and the pill is also hidden when IDLE. The format checks and
 * suggestions call GlassDriveRepository helpers on every recomposition, so they follow the text
 * directly, apart from the availability value passed in.
 */
package com.example.ui.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.UsernameAvailability
import com.example.data.repository.GlassDriveRepository
import com.example.ui.theme.LocalGlassTokens
import com.example.ui.theme.VibrantMint

/** Small pill beside the username label telling the result of the live check. */
@Composable
fun UsernameStatusBadgePill(currentTypedValue: String, availability: UsernameAvailability) {
    // IDLE returns before anything is drawn. The other four states pick a label and colour, with
    // TAKEN and INVALID sharing the error colour.
    val (label, color) = when (availability) {
        UsernameAvailability.CHECKING -> "جاري الفحص..." to LocalGlassTokens.current.textSecondary
        UsernameAvailability.AVAILABLE -> "متاح" to VibrantMint
        UsernameAvailability.TAKEN -> "مستخدم" to MaterialTheme.colorScheme.error
        UsernameAvailability.INVALID -> "غير صالح" to MaterialTheme.colorScheme.error
        UsernameAvailability.IDLE -> return
    }
    // Checked after the when, so blank text also draws nothing, even while CHECKING.
    if (currentTypedValue.isBlank()) return
    // The pill is the label over the same colour at 14% alpha, clipped to fully rounded ends by
    // the 50% corner shape.
    Text(
        text = label,
        style = MaterialTheme.typography.labelSmall,
        color = color,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .testTag("username_status_badge")
    )
}

/** Format rules of the typed username, and alternatives to pick when the name is taken. */
@Composable
fun UsernameLiveValidationPanel(
    currentTypedValue: String,
    availability: UsernameAvailability,
    onSuggestionClick: (String) -> Unit
) {
    if (currentTypedValue.isBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The length rule is checked again on every recomposition, so it can turn red or green
        // before the availability check reports.
        UsernameRuleRow("من 2 إلى 40 حرفاً", GlassDriveRepository.isValidUsernameLength(currentTypedValue))
        UsernameRuleRow("بدون مسافات أو @ في الوسط", GlassDriveRepository.hasOnlyAllowedUsernameChars(currentTypedValue))
        // Suggestions appear only for TAKEN. A click passes the suggestion to onSuggestionClick,
        // and the caller decides whether to put it in the field.
        if (availability == UsernameAvailability.TAKEN) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                GlassDriveRepository.suggestAlternativeUsernames(currentTypedValue).forEach { suggestion ->
                    AssistChip(onClick = { onSuggestionClick(suggestion) }, label = { Text("@$suggestion") })
                }
            }
        }
    }
}

@Composable
private fun UsernameRuleRow(text: String, ok: Boolean) {
    // A check or error icon, tinted mint or the error colour, beside the rule text.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(
            imageVector = if (ok) Icons.Rounded.CheckCircle else Icons.Rounded.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (ok) VibrantMint else MaterialTheme.colorScheme.error
        )
        Text(text, style = MaterialTheme.typography.bodySmall, color = LocalGlassTokens.current.textSecondary)
    }
}
