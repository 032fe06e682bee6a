/*
 * Boots MainActivity under Robolectric, moves its clock forward, prints the full semantics tree to
 * stdout and writes a PNG of the Compose root. Its only inputs are the api.base and screen.png
 * system properties.
 */
package com.example.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.example.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric: creates MainActivity (the API base comes from -Dapi.base), lets it
 * settle, prints the screen as text and saves it as a PNG (-Dscreen.png, default target/start-screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        println("api.base = ${System.getProperty("api.base")}")
        // Moves the Compose test clock 3000 ms so timed startup work has run before the tree is
        // printed.
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        val root = rule.onRoot()
        println(root.printToString(maxDepth = Int.MAX_VALUE))
        val window = rule.activity.window
        val view = window.decorView
        val full = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The copy completes through the main-looper handler; the idle() that follows runs that
        // queued work so full holds pixels before it is cropped.
        PixelCopy.request(window, full, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val b = root.fetchSemanticsNode().boundsInWindow
        // Crops the window-sized capture to the root node's bounds in window coordinates, dropping
        // anything outside the Compose content.
        val shot = Bitmap.createBitmap(full, b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt())
        val file = File(System.getProperty("screen.png") ?: "target/start-screen.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to $file")
    }
}
