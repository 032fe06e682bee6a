package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** وجهة تنقل زجاجية */
data class GlassNavDestination(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String,
    val badgeCount: Int = 0
)
