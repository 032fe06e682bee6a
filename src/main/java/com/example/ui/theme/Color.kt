/*
 * Declares the app palette as top-level Compose colors, each written as a 0xAARRGGBB literal. The
 * colors are grouped into accents, dark and light mode surfaces, text and borders, a pill dock,
 * and chat bubbles. Several names share one value.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Same value as VibrantOrange, VibrantBubbleStart and SoftBubbleLightStart, so changing one does
 * not change the others.
 */
val VibrantPurpleStart = Color(0xFFD97A4C)
val VibrantPurpleEnd = Color(0xFFB4552D)
val VibrantYellowStart = Color(0xFFF3E7D3)
val VibrantYellowEnd = Color(0xFFE8D3B0)
val VibrantBlue = Color(0xFF7FB5E8)
val VibrantCyan = Color(0xFF7FD1C7)
val VibrantMint = Color(0xFFA8D98A)
val VibrantCoral = Color(0xFFE9A07A)
val VibrantOrange = Color(0xFFD97A4C)

// ============ Dark Mode ============
val OledBlack = Color(0xFF221A16)
val OledBgBottom = Color(0xFF171210) // near black
val DarkSurface = Color(0xFF2A211C) // clean surface
val DarkSurfaceElevated = Color(0xFF30251F) // Slightly elevated card
val DarkIconCircle = Color(0xFF3A2C24)
val DarkBorderTop = Color(0x28FFFFFF) // rgba(255,255,255,0.15)
val DarkBorderBottom = Color(0x14FFFFFF) // rgba(255,255,255,0.08)
val DarkTextPrimary = Color(0xFFF3E7D3)
val DarkTextSecondary = Color(0xFFA8978A) // Grey secondary text

// ============ Light Mode (Warm minimal) ============
val LightBgTop = Color(0xFFF7F0E4)
val LightBgBottom = Color(0xFFEFE3D0)
val LightSurface = Color(0xFFFFFFFF)
/**
 * Identical to LightSurface, so elevated and plain light surfaces do not differ in color.
 */
val LightSurfaceElevated = Color(0xFFFFFFFF)
val LightIconCircle = Color(0xFFF1E4D2)
val LightBorderTop = Color(0xFFFFFFFF)
val LightBorderBottom = Color(0x14000000) // faint black
val LightTextPrimary = Color(0xFF2A1F1A)
val LightTextSecondary = Color(0xFF7A6A5C)

// ============ Floating Pill Dock ============
val PillDockBlack = Color(0xFF120E0C)
val PillDockInactiveCircle = Color(0xFF2A211C)

// ============ Vibrant Chat Bubbles ============
val VibrantBubbleStart = Color(0xFFD97A4C)
val VibrantBubbleEnd = Color(0xFFB4552D)

/**
 * This pair repeats the VibrantBubble start and end values.
 */
val SoftBubbleLightStart = Color(0xFFD97A4C)
val SoftBubbleLightEnd = Color(0xFFB4552D)

/**
 * Matches DarkSurface and PillDockInactiveCircle.
 */
val VibrantIncomingDark = Color(0xFF2A211C)
val VibrantIncomingLight = Color(0xFFFFFFFF)
