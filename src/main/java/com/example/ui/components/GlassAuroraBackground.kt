/*
 * Paints a full-screen backdrop from the theme tokens read through LocalGlassTokens. A
 * top-to-bottom gradient is drawn first, then three radial-gradient orbs are drawn behind the
 * content at fixed fractions of the box size. The slot content is laid out in a Box and takes the
 * token primary text colour as its default content colour.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.LocalGlassTokens

/**
 * Full-screen backdrop: the theme's vertical gradient with three soft orbs behind the content,
 * whose text and icons default to the theme's primary text colour.
 */
@Composable
fun GlassAuroraBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val tokens = LocalGlassTokens.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(tokens.backgroundTop, tokens.backgroundBottom)))
            .drawBehind {
                // Each triple holds a colour, a centre given as fractions of width and height, and
                // a radius factor applied to the shorter side. For a 1080×2400 box, the first orb
                // is centred at (162, 288).
                val orbs = listOf(
                    Triple(tokens.orbPrimary, Offset(size.width * 0.15f, size.height * 0.12f), 0.55f),
                    Triple(tokens.orbSecondary, Offset(size.width * 0.9f, size.height * 0.45f), 0.5f),
                    Triple(tokens.orbAccent, Offset(size.width * 0.3f, size.height * 0.9f), 0.45f),
                )
                orbs.forEach { (color, center, radiusFactor) ->
                    val radius = size.minDimension * radiusFactor
                    // Each orb fades from its token colour to transparent at its edge. Dark themes
                    // use alpha 0.18 instead of 0.35. With factor 0.55 and a 1080-wide box, the
                    // first orb's radius is 594 px.
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(color.copy(alpha = if (tokens.isDark) 0.18f else 0.35f), Color.Transparent),
                            center = center,
                            radius = radius,
                        ),
                        radius = radius,
                        center = center,
                    )
                }
            },
    ) {
        // The content colour is provided inside the Box, so any Text or Icon in the slot takes
        // textPrimary unless it sets its own colour.
        CompositionLocalProvider(LocalContentColor provides tokens.textPrimary) {
            content()
        }
    }
}
