package com.example.ui.drive

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.VibrantYellowEnd
import com.example.ui.theme.VibrantYellowStart

/**
 * Header card shown as the first item of the favorites list: a gradient banner with a
 * quick-access title, a count of starred items, a hint line and a star badge.
 */
@Composable
private fun LazyItemScope.FavoritesHeader(allStarredFolders: State<List<DriveFolder>>, allStarredFiles: State<List<DriveFile>>) {
    // Clip comes before background so the gradient follows the rounded corners, and padding comes
    // after it so the 20dp inset stays inside the gradient instead of forming an outer margin.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(Brush.linearGradient(listOf(VibrantYellowStart, VibrantYellowEnd))).padding(20.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) column takes whatever width the fixed 52dp badge leaves, so long text
            // wraps rather than pushing the badge off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("الوصول السريع لعناصرك المهمة", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold), color = Color(0xFF141418).copy(alpha = 0.78f))
                Text("${starredFolders(allStarredFolders).size + starredFiles(allStarredFiles).size} عناصر مميزة", style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold), color = Color(0xFF141418))
                Text("اضغط على أي مجلد لفتحه مباشرة أو على أي ملف لمعاينته وتنزيله", style = MaterialTheme.typography.bodySmall, color = Color(0xFF141418).copy(alpha = 0.76f))
            }
            // Null content description: the star is decorative beside the text, and its tint
            // reuses the gradient start colour on the dark circle.
            Box(Modifier.size(52.dp).clip(CircleShape).background(Color(0xFF141418)), contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Star, null, Modifier.size(28.dp), tint = VibrantYellowStart) }
        }
    }
}
