/*
 * Draws a 22dp indeterminate spinner with the given message beside it, in the secondary text
 * colour from LocalGlassTokens. It keeps no state of its own.
 */
package com.example.ui.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.LocalGlassTokens

/** Spinner with a short message, shown while a lookup runs. */
@Composable
fun GlassLoader(message: String) {
    // The spinner and text are centred vertically on each other, with 10dp between them.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        Text(message, style = MaterialTheme.typography.bodyMedium, color = LocalGlassTokens.current.textSecondary)
    }
}
