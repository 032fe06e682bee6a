package com.example.ui.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the "open in external app" outlined button.
internal val openExternallyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("فتح بتطبيق الجهاز الخارجي")
}
