/*
 * Draws a bottom navigation dock as a clipped pill Row of destination items. The item whose route
 * equals currentRoute is shown as selected. Tapping any item only passes its GlassNavDestination
 * to onNavigate, so the caller must update currentRoute for the highlight to move. The modifier
 * order is outer padding, then the dock fill and border, then 8 dp of inner padding.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.LocalGlassTokens
import com.example.ui.theme.PillDockInactiveCircle
import com.example.ui.theme.VibrantPurpleEnd
import com.example.ui.theme.VibrantPurpleStart

/**
 * Floating pill dock: the current destination shows its icon and label on the accent gradient,
 * the others a circle with their icon. A destination with badgeCount > 0 carries a count badge.
 */
@Composable
fun GlassFloatingNavBar(
    destinations: List<GlassNavDestination>,
    currentRoute: String,
    onNavigate: (GlassNavDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalGlassTokens.current
    // The first padding sits outside the clip, so it spaces the dock from the screen edges. The
    // last padding sits inside the border, so it spaces the items from the dock edge.
    Row(
        modifier = modifier
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .clip(CircleShape)
            .background(tokens.navDockBackground)
            .border(1.dp, tokens.borderHighlight, CircleShape)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        destinations.forEach { dest ->
            val selected = dest.route == currentRoute
            Row(
                modifier = Modifier
                    .testTag(dest.testTag)
                    .height(48.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) Brush.linearGradient(listOf(VibrantPurpleStart, VibrantPurpleEnd))
                        else Brush.linearGradient(listOf(PillDockInactiveCircle, PillDockInactiveCircle)),
                    )
                    .selectable(selected = selected, onClick = { onNavigate(dest) }, role = Role.Tab)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A count of 0 or less leaves the badge slot empty, so no badge is drawn. A count
                // of 3 shows "3", with no upper limit on the number shown.
                BadgedBox(
                    badge = {
                        if (dest.badgeCount > 0) {
                            Badge { Text(dest.badgeCount.toString()) }
                        }
                    },
                ) {
                    Icon(
                        imageVector = if (selected) dest.selectedIcon else dest.unselectedIcon,
                        contentDescription = dest.label,
                        tint = Color.White,
                        modifier = Modifier.size(24.dp),
                    )
                }
                // Only the selected item adds the spacer and label, so that item is wider than the
                // others and the dock's width changes as the selection moves.
                if (selected) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = dest.label,
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                    )
                }
            }
        }
    }
}
