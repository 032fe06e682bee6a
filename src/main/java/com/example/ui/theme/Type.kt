/*
 * Builds the app's Material 3 type scale from the default Typography and gives each of its fifteen
 * styles the Naskh family, while the sizes, weights, line heights and letter spacing stay as they
 * are in the default.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.example.R

/** Naskh for every text style; weights from SemiBold up resolve to the bold face. */
val NaskhFontFamily = FontFamily(
    Font(R.font.naskh, FontWeight.Normal),
    Font(R.font.naskh_bold, FontWeight.Bold),
)

/**
 * Returns a new style with only fontFamily replaced. The receiver, one of the default styles, is
 * left unchanged.
 */
private fun TextStyle.naskh() = copy(fontFamily = NaskhFontFamily)

/**
 * The default Typography is built once and only read through base. Every slot is passed by name,
 * so no slot keeps the default font.
 */
val glassTypography: Typography = Typography().let { base ->
    Typography(
        displayLarge = base.displayLarge.naskh(),
        displayMedium = base.displayMedium.naskh(),
        displaySmall = base.displaySmall.naskh(),
        headlineLarge = base.headlineLarge.naskh(),
        headlineMedium = base.headlineMedium.naskh(),
        headlineSmall = base.headlineSmall.naskh(),
        titleLarge = base.titleLarge.naskh(),
        titleMedium = base.titleMedium.naskh(),
        titleSmall = base.titleSmall.naskh(),
        bodyLarge = base.bodyLarge.naskh(),
        bodyMedium = base.bodyMedium.naskh(),
        bodySmall = base.bodySmall.naskh(),
        labelLarge = base.labelLarge.naskh(),
        labelMedium = base.labelMedium.naskh(),
        labelSmall = base.labelSmall.naskh(),
    )
}
