package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val DarkGlassTokens = GlassTokens(
    isDark = true,
    backgroundTop = oledBlack,
    backgroundBottom = oledBgBottom,
    orbPrimary = vibrantPurpleStart,
    orbSecondary = vibrantBlue,
    orbAccent = vibrantYellowEnd,
    glassSurface = darkSurface,
    glassElevated = darkSurfaceElevated,
    glassCard = darkIconCircle,
    borderHighlight = darkBorderTop,
    borderShadow = darkBorderBottom,
    textPrimary = darkTextPrimary,
    textSecondary = darkTextSecondary,
    outgoingBubble = vibrantBubbleStart,
    outgoingBubbleEnd = vibrantBubbleEnd,
    incomingBubble = vibrantIncomingDark,
    navDockBackground = pillDockBlack,
)

/**
 * Light orbs use literal pastel colors, while the nav dock keeps the same black as the dark set.
 */
private val LightGlassTokens = GlassTokens(
    isDark = false,
    backgroundTop = lightBgTop,
    backgroundBottom = lightBgBottom,
    orbPrimary = Color(0xFFD8B4FE),
    orbSecondary = Color(0xFFBFDBFE),
    orbAccent = Color(0xFFFEF08A),
    glassSurface = lightSurface,
    glassElevated = lightSurfaceElevated,
    glassCard = lightIconCircle,
    borderHighlight = lightBorderTop,
    borderShadow = lightBorderBottom,
    textPrimary = lightTextPrimary,
    textSecondary = lightTextSecondary,
    outgoingBubble = softBubbleLightStart,
    outgoingBubbleEnd = softBubbleLightEnd,
    incomingBubble = vibrantIncomingLight,
    navDockBackground = pillDockBlack,
)

/**
 * Static local: a change of provided value recomposes the whole subtree rather than tracking
 * readers, which suits a value that only flips with the theme. Reads outside GlassDriveTheme fall
 * back to the dark tokens.
 */
val LocalGlassTokens: ProvidableCompositionLocal<GlassTokens> = staticCompositionLocalOf { DarkGlassTokens }

private val GlassDarkColorScheme: ColorScheme = darkColorScheme(
    primary = vibrantPurpleStart,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF311259),
    onPrimaryContainer = Color(0xFFF3E8FF),
    secondary = vibrantYellowStart,
    onSecondary = Color(0xFF111116),
    secondaryContainer = darkSurfaceElevated,
    onSecondaryContainer = Color.White,
    tertiary = vibrantMint,
    onTertiary = Color(0xFF071A12),
    background = oledBlack,
    onBackground = darkTextPrimary,
    surface = darkSurface,
    onSurface = darkTextPrimary,
    surfaceVariant = darkIconCircle,
    onSurfaceVariant = darkTextSecondary,
    error = vibrantCoral,
    outline = darkBorderTop,
)

private val GlassLightColorScheme: ColorScheme = lightColorScheme(
    primary = vibrantPurpleEnd,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF3E8FF),
    onPrimaryContainer = Color(0xFF3B0764),
    secondary = vibrantYellowEnd,
    onSecondary = Color(0xFF111116),
    secondaryContainer = lightIconCircle,
    onSecondaryContainer = lightTextPrimary,
    tertiary = vibrantMint,
    onTertiary = Color.White,
    background = lightBgTop,
    onBackground = lightTextPrimary,
    surface = lightSurface,
    onSurface = lightTextPrimary,
    surfaceVariant = lightIconCircle,
    onSurfaceVariant = lightTextSecondary,
    error = vibrantCoral,
    outline = lightBorderBottom,
)

/**
 * Corner radii step up by 6dp per size, from 14dp to 32dp.
 */
private val GlassShapes = Shapes(
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(32.dp)
)

/**
 * darkTheme defaults to true rather than following the system setting.
 */
@Composable
fun GlassDriveTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // Scheme and tokens come from the same flag, so Material colors and glass tokens never mix
    // modes.
    val colorScheme = if (darkTheme) GlassDarkColorScheme else GlassLightColorScheme
    val glassTokens = if (darkTheme) DarkGlassTokens else LightGlassTokens

    // Tokens are provided around MaterialTheme so content sees both the custom tokens and the
    // Material scheme.
    CompositionLocalProvider(LocalGlassTokens provides glassTokens) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = GlassShapes,
            typography = glassTypography,
            content = content
        )
    }
}
