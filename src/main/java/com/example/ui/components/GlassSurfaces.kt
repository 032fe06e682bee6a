/*
 * Provides three container surfaces: a themed glass card, an accent-tinted panel and a solid tile.
 * Each one wraps its slot content in a Box and sets LocalContentColor, so text and icons inside
 * pick up the right colour without it being passed in. The card and panel read their colours from
 * LocalGlassTokens, while the tile takes both of its colours from the caller.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.example.ui.theme.LocalGlassTokens

/**
 * Glass surface with a light top edge; [elevated] lifts it with a shadow and the brighter fill.
 * Text and icons inside default to the theme's primary text colour.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    corner: Shape = RoundedCornerShape(24.dp),
    elevated: Boolean = false,
    innerPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    val tokens = LocalGlassTokens.current
    // The shadow comes before the clip, so it is drawn outside the clipped shape; when elevated is
    // false the shadow is 0 dp. The border gradient runs from highlight at the top to shadow at
    // the bottom, which gives the light top edge.
    Box(
        modifier = modifier
            .shadow(if (elevated) 10.dp else 0.dp, corner)
            .clip(corner)
            .background(if (elevated) tokens.glassElevated else tokens.glassSurface)
            .border(1.dp, Brush.verticalGradient(listOf(tokens.borderHighlight, tokens.borderShadow)), corner)
            .padding(innerPadding),
    ) {
        CompositionLocalProvider(LocalContentColor provides tokens.textPrimary) {
            content()
        }
    }
}

/** Glass surface whose border and top wash take [accentColor]. */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    accentColor: Color = LocalGlassTokens.current.accentPrimary,
    content: @Composable BoxScope.() -> Unit,
) {
    val tokens = LocalGlassTokens.current
    val shape = RoundedCornerShape(24.dp)
    // Two backgrounds are stacked: the glass surface first, then a top-to-bottom wash from the
    // accent at 10% alpha to transparent. The border uses the accent at 35% alpha.
    Box(
        modifier = modifier
            .clip(shape)
            .background(tokens.glassSurface)
            .background(Brush.verticalGradient(listOf(accentColor.copy(alpha = 0.10f), Color.Transparent)))
            .border(1.dp, accentColor.copy(alpha = 0.35f), shape),
    ) {
        CompositionLocalProvider(LocalContentColor provides tokens.textPrimary) {
            content()
        }
    }
}

/** Corner styles a [GlassTile] can take. */
enum class TileShape(val shape: Shape) {
    ROUNDED_LG(RoundedCornerShape(20.dp)),
}

/** Solid tile with centred content tinted [contentColor]. */
@Composable
fun GlassTile(
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    shape: TileShape = TileShape.ROUNDED_LG,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .clip(shape.shape)
            .background(containerColor),
        contentAlignment = Alignment.Center,
    ) {
        // Content inside the tile takes contentColor as its default tint, so icons match the
        // colour the caller pairs with containerColor.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}
