/*
 * Staggers each emoji tray item's animation: after a delay based on its index, its offset and
 * scale spring at the same time, and the scale ends larger for the selected emoji.
 */
package com.example.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.animateEmojiTrayItem(
    index: Int,
    animScale: Animatable<Float, AnimationVector1D>,
    selectedEmoji: String,
    emoji: String,
    animOffsetY: Animatable<Float, AnimationVector1D>
) {
    // Each index adds 28 ms, so index 3 waits 84 ms and index 0 starts at once.
    delay(index * 28L)

    // Launched rather than awaited, so the offset reset runs alongside the scale animation below.
    launch { resetEmojiTrayOffsetY(animOffsetY) }

    animScale.animateTo(
        targetValue = if (selectedEmoji == emoji) 1.18f else 1.0f,
        animationSpec = spring(
            dampingRatio = 0.48f,
            stiffness = 1500f
        )
    )
}
