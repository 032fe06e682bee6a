/*
 * Builds the app theme from fixed values: a Material color scheme and a GlassTokens set for dark,
 * the same pair for light, and one shared set of corner shapes. GlassDriveTheme uses a single flag
 * to pick both the scheme and the tokens, so the two always agree on dark versus light. It
 * publishes the tokens through LocalGlassTokens and wraps the content in MaterialTheme. Screens
 * then read standard roles from MaterialTheme and glass-only colors from the composition local.
 */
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
    backgroundTop = OledBlack,
    backgroundBottom = OledBgBottom,
    orbPrimary = VibrantPurpleStart,
    orbSecondary = VibrantBlue,
    orbAccent = VibrantYellowEnd,
    glassSurface = DarkSurface,
    glassElevated = DarkSurfaceElevated,
    glassCard = DarkIconCircle,
    borderHighlight = DarkBorderTop,
    borderShadow = DarkBorderBottom,
    textPrimary = DarkTextPrimary,
    textSecondary = DarkTextSecondary,
    outgoingBubble = VibrantBubbleStart,
    outgoingBubbleEnd = VibrantBubbleEnd,
    incomingBubble = VibrantIncomingDark,
    navDockBackground = PillDockBlack,
)

/**
 * The light set keeps PillDockBlack for the nav dock, the same as the dark set, and gives the
 * three orbs literal colors instead of palette names.
 */
private val LightGlassTokens = GlassTokens(
    isDark = false,
    backgroundTop = LightBgTop,
    backgroundBottom = LightBgBottom,
    orbPrimary = Color(0xFFD8B4FE),
    orbSecondary = Color(0xFFBFDBFE),
    orbAccent = Color(0xFFFEF08A),
    glassSurface = LightSurface,
    glassElevated = LightSurfaceElevated,
    glassCard = LightIconCircle,
    borderHighlight = LightBorderTop,
    borderShadow = LightBorderBottom,
    textPrimary = LightTextPrimary,
    textSecondary = LightTextSecondary,
    outgoingBubble = SoftBubbleLightStart,
    outgoingBubbleEnd = SoftBubbleLightEnd,
    incomingBubble = VibrantIncomingLight,
    navDockBackground = PillDockBlack,
)

/**
 * The default is the dark token set, so code that reads this outside GlassDriveTheme still gets a
 * value. Because the local is static, a new provided value recomposes the whole subtree under the
 * provider, not just the readers.
 */
val LocalGlassTokens: ProvidableCompositionLocal<GlassTokens> = staticCompositionLocalOf { DarkGlassTokens }

private val GlassDarkColorScheme: ColorScheme = darkColorScheme(
    primary = VibrantPurpleStart,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF311259),
    onPrimaryContainer = Color(0xFFF3E8FF),
    secondary = VibrantYellowStart,
    onSecondary = Color(0xFF111116),
    secondaryContainer = DarkSurfaceElevated,
    onSecondaryContainer = Color.White,
    tertiary = VibrantMint,
    onTertiary = Color(0xFF071A12),
    background = OledBlack,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkIconCircle,
    onSurfaceVariant = DarkTextSecondary,
    error = VibrantCoral,
    outline = DarkBorderTop,
)

private val GlassLightColorScheme: ColorScheme = lightColorScheme(
    primary = VibrantPurpleEnd,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF3E8FF),
    onPrimaryContainer = Color(0xFF3B0764),
    secondary = VibrantYellowEnd,
    onSecondary = Color(0xFF111116),
    secondaryContainer = LightIconCircle,
    onSecondaryContainer = LightTextPrimary,
    tertiary = VibrantMint,
    onTertiary = Color.White,
    background = LightBgTop,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightIconCircle,
    onSurfaceVariant = LightTextSecondary,
    error = VibrantCoral,
    outline = LightBorderBottom,
)

/**
 * Each step from small to extraLarge adds 6 dp: 14, 20, 26, 32.
 */
private val GlassShapes = Shapes(
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(32.dp)
)

/**
 * darkTheme defaults to true, so callers get the dark look unless they pass false. The function
 * does not read the system setting itself.
 */
@Composable
fun GlassDriveTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) GlassDarkColorScheme else GlassLightColorScheme
    val glassTokens = if (darkTheme) DarkGlassTokens else LightGlassTokens

    // The tokens are provided outside MaterialTheme, so the content, which runs inside both, sees
    // the chosen tokens and the matching color scheme together.
    CompositionLocalProvider(LocalGlassTokens provides glassTokens) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = GlassShapes,
            typography = glassTypography,
            content = content
        )
    }
}
