/*
 * Renders a folder card's content as one horizontal row: a folder icon tinted from the folder's
 * color key, then the folder name over its subject tag, then a star. Text colors come from the
 * passed-in glass tokens.
 */
package com.example.ui.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey
import com.example.ui.components.VibrantCircleIcon
import com.example.ui.components.primaryColor
import com.example.ui.theme.GlassTokens
import com.example.ui.theme.VibrantYellowEnd

/**
 * The BoxScope receiver means this can only be called inside a Box's content.
 */
@Composable
internal fun BoxScope.FolderCardContent(folder: DriveFolder, tokens: GlassTokens) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The accent color is picked per folder by mapping the stored colorKey to a GlassColorKey
        // and taking its primary color.
        VibrantCircleIcon(
            imageVector = Icons.Rounded.Folder,
            accentColor = GlassColorKey.fromKey(folder.colorKey).primaryColor(),
        )
        // weight(1f) gives the text column all the width left after the icons, which pushes the
        // star to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(folder.name, style = MaterialTheme.typography.titleSmall, color = tokens.textPrimary)
            Text(folder.subjectTag, style = MaterialTheme.typography.bodySmall, color = tokens.textSecondary)
        }
        // The star has a fixed tint and no content description, so it looks the same on every card
        // and screen readers skip it.
        Icon(
            imageVector = Icons.Rounded.Star,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = VibrantYellowEnd,
        )
    }
}
