/*
 * Springs a swipe offset back to zero, suspending until it settles.
 */
package com.example.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetSwipeOffset(swipeOffsetX: Animatable<Float, AnimationVector1D>) {
    // Damping under 1 overshoots zero briefly.
    swipeOffsetX.animateTo(0f, spring(dampingRatio = 0.56f, stiffness = 1500f))
}
