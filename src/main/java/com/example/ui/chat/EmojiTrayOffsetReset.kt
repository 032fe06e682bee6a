/*
 * Springs the emoji tray's vertical offset back to zero, suspending until that spring animation
 * finishes.
 */
package com.example.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetEmojiTrayOffsetY(animOffsetY: Animatable<Float, AnimationVector1D>) {
    animOffsetY.animateTo(
        0f,
        spring(0.56f, 1500f)
    )
}
