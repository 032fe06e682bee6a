/*
 * Sets a swipe offset to next instantly, cancelling any animation running on it.
 */
package com.example.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSwipeOffset(swipeOffsetX: Animatable<Float, AnimationVector1D>, next: Float) {
    swipeOffsetX.snapTo(next)
}
