/*
 * Holds one set of color tokens for the glass look, plus getters that map the names screens use
 * onto those tokens or onto fixed palette colors. Theme.kt builds one dark and one light instance.
 * The getters run on each read, so a derived color always follows the instance that is current.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/** Custom color tokens for the glass theme. */
data class GlassTokens(
    val isDark: Boolean,
    val backgroundTop: Color,
    val backgroundBottom: Color,
    val orbPrimary: Color,
    val orbSecondary: Color,
    val orbAccent: Color,
    val glassSurface: Color,
    val glassElevated: Color,
    val glassCard: Color,
    val borderHighlight: Color,
    val borderShadow: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val outgoingBubble: Color,
    val outgoingBubbleEnd: Color,
    val incomingBubble: Color,
    val navDockBackground: Color,
) {
    // Accent, fill and border names the screens read, derived from the tokens above.
    val primary: Color get() = outgoingBubble
    val accentPrimary: Color get() = outgoingBubble
    /**
     * The secondary and amber accents ignore the instance's fields, so they are the same in dark
     * and light tokens. Only the soft variants differ, and only by alpha: for example, 0.18 for
     * cyan and 0.22 for yellow.
     */
    val accentSecondary: Color get() = VibrantCyan
    val accentSecondarySoft: Color get() = VibrantCyan.copy(alpha = 0.18f)
    val accentAmber: Color get() = VibrantYellowEnd
    val accentAmberSoft: Color get() = VibrantYellowStart.copy(alpha = 0.22f)
    val glassFill: Color get() = glassCard
    val glassStrong: Color get() = glassElevated
    val surfaceBorder: Color get() = borderShadow
    val borderSoft: Color get() = borderShadow
    /**
     * At 6% alpha of textPrimary, this overlay flips along with the theme's text color.
     */
    val subtleOverlay: Color get() = textPrimary.copy(alpha = 0.06f)
}
