/*
 * Holds ready-made composable slot lambdas, two tinted icons and one placeholder text, that other
 * composables can take as icon or placeholder parameters.
 */
package com.example.ui.drive

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.PlayCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The tint comes from the current MaterialTheme, and accessibility services announce the content
 * description.
 */
internal val playOfflineIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.PlayCircleOutline, contentDescription = "تشغيل أوفلاين", tint = MaterialTheme.colorScheme.primary)
}

/**
 * This icon is tinted with the theme's error colour, not primary.
 */
internal val deleteFromDownloadsIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.DeleteOutline, contentDescription = "حذف من التنزيلات", tint = MaterialTheme.colorScheme.error)
}

internal val searchDownloadsPlaceholder: @Composable () -> Unit = {
    Text("ابحث في التنزيلات...")
}
