/*
 * Holds small shared controls that style themselves from LocalGlassTokens and the Material colour
 * scheme: a colour-key-to-accent mapping, a selectable chip, a text field, circular icon buttons
 * and discs, an avatar and a dashed divider. The avatar is the only control with its own state. It
 * keeps a decoded photo keyed by its URL, loads it off the main thread and shows an initial while
 * nothing is loaded. Every other control is stateless and takes its value and callbacks from the
 * caller.
 */
package com.example.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.GlassColorKey
import com.example.ui.theme.LocalGlassTokens
import com.example.ui.theme.VibrantBlue
import com.example.ui.theme.VibrantCoral
import com.example.ui.theme.VibrantCyan
import com.example.ui.theme.VibrantMint
import com.example.ui.theme.VibrantPurpleStart
import com.example.ui.theme.VibrantYellowEnd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/** The accent colour of a folder / avatar colour key. */
fun GlassColorKey.primaryColor(): Color = when (this) {
    // The when has no else branch, so adding a GlassColorKey constant stops this from compiling
    // until the new constant is given a colour here.
    GlassColorKey.SAPPHIRE -> VibrantBlue
    GlassColorKey.CYAN -> VibrantCyan
    GlassColorKey.VIOLET -> VibrantPurpleStart
    GlassColorKey.EMERALD -> VibrantMint
    GlassColorKey.AMBER -> VibrantYellowEnd
    GlassColorKey.ROSE -> VibrantCoral
}

/** Rounded pill that fills with the primary colour while [selected]. */
@Composable
fun GlassPillChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String = "",
) {
    val tokens = LocalGlassTokens.current
    // Selection shows in three ways at once: a primary fill, a transparent border and white text.
    // Unselected chips use the glass surface, the shadow border and the primary text colour.
    // selectable with Role.Tab reports the selected state to accessibility services.
    Box(
        modifier = modifier
            .testTag(testTag)
            .clip(CircleShape)
            .background(if (selected) MaterialTheme.colorScheme.primary else tokens.glassSurface)
            .border(1.dp, if (selected) Color.Transparent else tokens.borderShadow, CircleShape)
            .selectable(selected = selected, onClick = onClick, role = Role.Tab)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            color = if (selected) Color.White else tokens.textPrimary,
        )
    }
}

/** Single-line glass text field with a plain placeholder. */
@Composable
fun GlassInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val tokens = LocalGlassTokens.current
    // Both container colours are the same glass surface, so focus shows only through the border
    // turning primary. The field always fills the width allowed by the caller's modifier.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = tokens.textSecondary) },
        leadingIcon = leadingIcon,
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = tokens.glassSurface,
            unfocusedContainerColor = tokens.glassSurface,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = tokens.borderShadow,
        ),
    )
}

/** 44 dp glass circle holding one tappable icon. */
@Composable
fun CircleActionIcon(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String = "",
) {
    val tokens = LocalGlassTokens.current
    // The 44 dp size and circle clip come before clickable in the chain, so the click ripple is
    // drawn inside the clipped circle.
    Box(
        modifier = modifier
            .testTag(testTag)
            .size(44.dp)
            .clip(CircleShape)
            .background(tokens.glassCard)
            .border(1.dp, tokens.borderHighlight, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, tint = tokens.textPrimary, modifier = Modifier.size(22.dp))
    }
}

/** Icon on a soft disc of its own accent colour. */
@Composable
fun VibrantCircleIcon(
    imageVector: ImageVector,
    accentColor: Color,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
) {
    // The disc is the accent colour at 18% alpha, and the icon is half the disc size, so the
    // default 44 dp disc holds a 22 dp icon.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(accentColor.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector, contentDescription = null, tint = accentColor, modifier = Modifier.size(size / 2))
    }
}

/** Round avatar: the photo at [photoUrl] once loaded, otherwise the first letter of [name]. */
@Composable
fun GlassAvatar(
    name: String,
    colorKey: GlassColorKey,
    size: Dp = 44.dp,
    photoUrl: String? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on photoUrl, so a new URL starts again from null and shows the initial until its own
    // photo decodes.
    var photo by remember(photoUrl) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(photoUrl) {
        // With a null URL, photo stays null and the initial is shown.
        if (photoUrl != null) {
            photo = withContext(Dispatchers.IO) {
                // The network read and the decode run on the IO dispatcher. Any exception, or a
                // stream that BitmapFactory cannot decode, yields null, which keeps the letter
                // fallback.
                runCatching { URL(photoUrl).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
            }
        }
    }
    val accent = colorKey.primaryColor()
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.6f)))),
        contentAlignment = Alignment.Center,
    ) {
        val loaded = photo
        if (loaded != null) {
            Image(loaded, contentDescription = name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Text(
                text = name.trim().take(1).uppercase(),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = (size.value * 0.4f).sp,
            )
        }
    }
}

/** Thin dashed line across the full width. */
@Composable
fun DashedDivider(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.fillMaxWidth().height(1.dp)) {
        // The stroke width equals the 1 dp canvas height, and the line runs through the vertical
        // middle. The dash pattern is 8 px drawn, then 6 px skipped.
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2),
            end = Offset(size.width, size.height / 2),
            strokeWidth = size.height,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
        )
    }
}
