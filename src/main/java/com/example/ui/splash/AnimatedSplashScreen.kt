/*
 * Shows an animated splash screen and calls onSplashFinished after a fixed 1650 ms delay.
 * Remembered Animatable values hold the logo, back card, title and subtitle entrance state, and
 * each frame the layout reads their current values. One LaunchedEffect starts concurrent child
 * coroutines, each waiting its own delay before it animates, which staggers the entrance. A
 * separate infinite transition runs for the whole life of the screen and drives the pulsing halo
 * and the three-dot indicator.
 */
package com.example.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.components.GlassAuroraBackground
import com.example.ui.theme.VibrantCyan
import com.example.ui.theme.VibrantPurpleEnd
import com.example.ui.theme.VibrantPurpleStart
import com.example.ui.theme.VibrantYellowEnd
import com.example.ui.theme.VibrantYellowStart
import com.example.ui.theme.LocalGlassTokens

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * If the composable leaves composition before 1650 ms have passed, the effect is cancelled and
 * onSplashFinished is not called.
 */
@Composable
fun AnimatedSplashScreen(
  onSplashFinished: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val tokens = LocalGlassTokens.current
  // The back card starts 42 dp below its layout position and tilted -10 degrees. It settles at -16
  // dp and -4 degrees.
  val backCardOffsetY = remember { Animatable(42f) }
  val backCardRotate = remember { Animatable(-10f) }
  // The logo group starts at 45% scale and fully transparent, then grows and fades in together.
  val logoScale = remember { Animatable(0.45f) }
  val logoAlpha = remember { Animatable(0f) }
  val titleAlpha = remember { Animatable(0f) }
  // The title starts 24 dp below its resting place and slides up to 0.
  val titleOffsetY = remember { Animatable(24f) }
  val subtitleAlpha = remember { Animatable(0f) }

  val infinite = rememberInfiniteTransition("splashPulse")
  // The halo swings from 0.92 to 1.12 and back, with 1200 ms per leg, so one full pulse takes 2400
  // ms.
  val haloScale by infinite.animateFloat(
    initialValue = 0.92f,
    targetValue = 1.12f,
    animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
    label = "haloScale",
  )
  // Ramps linearly from 0 to 3 over 900 ms, then jumps back to 0. After toInt() the value is 0, 1
  // or 2 for about 300 ms each, and % 3 folds the brief value of 3 back to 0.
  val dotPhase by infinite.animateFloat(
    initialValue = 0f,
    targetValue = 3f,
    animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
    label = "dotPhase",
  )

  // The Unit key runs this block once per entry into composition. The child launches run side by
  // side with the parent's own delay. Start times are: logo at 0 ms, back card at 120 ms, title at
  // 260 ms and subtitle at 440 ms (fully visible at about 860 ms).
  LaunchedEffect(Unit) {
    launch { logoAlpha.animateTo(1f, tween(380)) }
    // A damping ratio below 1 lets the scale overshoot past 1 before it settles, which gives a
    // bounce.
    launch { logoScale.animateTo(1f, spring(dampingRatio = 0.56f, stiffness = 400f)) }
    launch {
      delay(120)
      backCardOffsetY.animateTo(-16f, spring(dampingRatio = 0.62f, stiffness = 400f))
    }
    launch {
      delay(120)
      backCardRotate.animateTo(-4f, spring(dampingRatio = 0.65f, stiffness = 400f))
    }
    launch {
      delay(260)
      titleAlpha.animateTo(1f, tween(420))
    }
    launch {
      delay(260)
      titleOffsetY.animateTo(0f, spring(dampingRatio = 0.72f, stiffness = 400f))
    }
    launch {
      delay(440)
      subtitleAlpha.animateTo(1f, tween(420))
    }
    // This delay is counted from the start of the effect, not from when the animations finish, so
    // the callback can fire while springs are still settling.
    delay(1650)
    onSplashFinished()
  }

  GlassAuroraBackground(
    modifier = modifier
      .fillMaxSize()
      .testTag("animated_splash_screen"),
  ) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .safeDrawingPadding()
        .padding(32.dp),
    ) {
      Column(
        modifier = Modifier.align(Alignment.Center),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // Scale and alpha on this 170 dp box apply to all three layers at once. Its children draw
        // in order: halo, then back card, then front card on top.
        Box(
          modifier = Modifier
            .size(170.dp)
            .scale(logoScale.value)
            .alpha(logoAlpha.value),
          contentAlignment = Alignment.Center,
        ) {
          // The halo's pulse multiplies with the parent's logoScale, so during the entrance its
          // size is haloScale × logoScale.
          Box(
            modifier = Modifier
              .size(152.dp)
              .scale(haloScale)
              .clip(CircleShape)
              .background(
                brush = Brush.radialGradient(
                  colors =
                    listOf(
                      VibrantPurpleStart.copy(alpha = 0.30f),
                      VibrantCyan.copy(alpha = 0.14f),
                      Color.Transparent,
                    ),
                ),
              ),
          )
          // At rest the card sits 16 dp above center while the front card sits 12 dp below, so the
          // yellow card shows behind the top edge.
          Box(
            modifier = Modifier
              .size(width = 122.dp, height = 84.dp)
              .offset(y = backCardOffsetY.value.dp)
              .rotate(backCardRotate.value)
              .clip(RoundedCornerShape(24.dp))
              .background(Brush.linearGradient(listOf(VibrantYellowStart, VibrantYellowEnd))),
          )
          Box(
            modifier = Modifier
              .size(width = 132.dp, height = 90.dp)
              .offset(y = 12.dp)
              .shadow(
                18.dp,
                RoundedCornerShape(26.dp),
                ambientColor = VibrantPurpleEnd.copy(alpha = 0.55f),
                spotColor = VibrantPurpleEnd.copy(alpha = 0.55f),
              )
              .clip(RoundedCornerShape(26.dp))
              .background(Brush.linearGradient(listOf(VibrantPurpleStart, VibrantPurpleEnd)))
              .border(1.dp, Color.White.copy(alpha = 0.30f), RoundedCornerShape(26.dp)),
            contentAlignment = Alignment.Center,
          ) {
            Icon(
              imageVector = Icons.Rounded.AutoStories,
              contentDescription = "مكتبة العلم",
              modifier = Modifier.size(44.dp),
              tint = Color.White,
            )
          }
        }
        Spacer(Modifier.height(22.dp))
        // The title slides and fades with titleOffsetY and titleAlpha, which start 260 ms after
        // launch.
        Text(
          text = "مكتبة العلم",
          style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.ExtraBold),
          color = tokens.textPrimary,
          modifier = Modifier
            .offset(y = titleOffsetY.value.dp)
            .alpha(titleAlpha.value),
        )
        Spacer(Modifier.height(8.dp))
        // The subtitle shares subtitleAlpha with the bottom dot row, so both fade in together.
        Text(
          text = "علم شرعي لك ولصاحبك",
          style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Medium),
          color = tokens.textSecondary,
          modifier = Modifier.alpha(subtitleAlpha.value),
        )
      }
      // The dot row is anchored to the bottom of the padded box, separate from the centered
      // column.
      Row(
        modifier = Modifier
          .align(Alignment.BottomCenter)
          .padding(bottom = 28.dp)
          .alpha(subtitleAlpha.value),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Only the dot whose index matches the current phase is drawn at 10 dp in the primary
        // color. The others are 7 dp and faded, so the highlight moves left to right every 300 ms.
        repeat(3) { index ->
          val active = dotPhase.toInt() % 3 == index
          Box(
            modifier = Modifier
              .size(if (active) 10.dp else 7.dp)
              .clip(CircleShape)
              .background(
                if (active) MaterialTheme.colorScheme.primary else tokens.textSecondary.copy(alpha = 0.35f),
              ),
          )
        }
      }
    }
  }
}
