/*
 * Maps each icon role the app uses to a Material rounded icon of the same name. Each property is a
 * getter that returns the library icon, so changing the icon set means editing only these lines.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icon set, by role. */
object AppIcons {
    val Search: ImageVector get() = Icons.Rounded.Search
    val Close: ImageVector get() = Icons.Rounded.Close
    val Dashboard: ImageVector get() = Icons.Rounded.Dashboard
    val Menu: ImageVector get() = Icons.Rounded.Menu
    val Star: ImageVector get() = Icons.Rounded.Star
}
