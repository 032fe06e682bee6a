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
)
