/*
 * Shows a media item full-screen in a Dialog that ignores the platform default width. A black Box
 * holds either the video viewer or the image viewer, chosen by request.isVideo, and a translucent
 * top bar with close, title and open-externally is drawn over it. The image viewer loads a bitmap
 * off the main thread, trying the local file, then the inline thumbnail, then the remote URL, and
 * lets the user pinch and pan between 1× and 5×. The video viewer hosts an Android VideoView and
 * starts playback once the source is prepared. On an error it switches to a message with an
 * external-player button, and it stops playback when it leaves composition.
 */
package com.example.ui.components

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.util.Base64
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.CenterFocusStrong
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.VibrantCyan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL

/**
 * Full-screen in-app viewer for an image (pinch to zoom) or a video (device VideoView with ±10 s
 * steps). [onOpenExternal] hands the item to another app.
 */
@Composable
fun InAppMediaPreviewDialog(
    request: InAppMediaPreviewRequest,
    onDismiss: () -> Unit,
    onOpenExternal: () -> Unit,
) {
    // usePlatformDefaultWidth false lets the black Box cover the whole screen instead of the
    // dialog's default width. A back press and the close button both end in onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("in_app_media_preview"),
        ) {
            if (request.isVideo) {
                InAppVideoViewerContent(request, onOpenExternal)
            } else {
                InAppImageViewerContent(request)
            }
            // The bar is declared after the viewer, so it is drawn on top of the viewer within the
            // Box.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = "إغلاق المعاين",
                        tint = Color.White
                    )
                }
                // weight(1f) gives the title all the space left between the two buttons, so a long
                // title is cut with an ellipsis instead of pushing the buttons off screen.
                Text(
                    text = request.title,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onOpenExternal) {
                    // Sized to 19.dp, smaller than the 24.dp default the other icons here use.
                    Icon(
                        Icons.AutoMirrored.Rounded.OpenInNew,
                        contentDescription = "فتح بتطبيق خارجي",
                        modifier = Modifier.size(19.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/** The picture from the local file, else the inline thumbnail, else the remote address. */
private fun loadPreviewBitmap(request: InAppMediaPreviewRequest): ImageBitmap? {
    // Each source is tried only when its field is non-blank, and a source that decodes to null
    // falls through to the next one. A local path that does not exist on disk is skipped.
    if (request.localPath.isNotBlank() && File(request.localPath).exists()) {
        BitmapFactory.decodeFile(request.localPath)?.let { return it.asImageBitmap() }
    }
    if (request.thumbnailBase64.isNotBlank()) {
        // Base64.decode throws on malformed input. The caller's runCatching turns that exception
        // into a null bitmap.
        val bytes = Base64.decode(request.thumbnailBase64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { return it.asImageBitmap() }
    }
    if (request.remoteUrl.isNotBlank()) {
        // This step blocks on network I/O, so the function must be called off the main thread, as
        // InAppImageViewerContent does.
        return URL(request.remoteUrl).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
    }
    return null
}

@Composable
private fun BoxScope.InAppImageViewerContent(request: InAppMediaPreviewRequest) {
    // The load runs on the IO dispatcher and relaunches whenever request changes. Any exception
    // becomes null, and while the value is null the spinner below is shown.
    val bitmap by produceState<ImageBitmap?>(null, request) {
        value = withContext(Dispatchers.IO) { runCatching { loadPreviewBitmap(request) }.getOrNull() }
    }
    // Scale and offset are remembered with request as the key, so zoom and pan start fresh for
    // each new item.
    var scale by remember(request) { mutableFloatStateOf(1f) }
    var offset by remember(request) { mutableStateOf(Offset.Zero) }
    val image = bitmap
    if (image == null) {
        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
        return
    }
    // pointerInput comes before graphicsLayer, so gestures are read in untransformed layout
    // coordinates while only the drawing is scaled and moved.
    Image(
        bitmap = image,
        contentDescription = request.title,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(request) {
                // Each pinch multiplies the current scale, and the result is clamped. At 4.5, a
                // zoom of 1.5 gives 6.75, which is stored as 5. Pinching out below 1 snaps to 1
                // and also clears the offset, which recentres the image.
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = (scale * zoom).coerceIn(1f, 5f)
                    offset = if (scale == 1f) Offset.Zero else offset + pan
                }
            }
            .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
    )
    // The reset button appears only while the image is zoomed. One click restores scale 1 and a
    // zero offset together.
    if (scale != 1f) {
        IconButton(
            onClick = { scale = 1f; offset = Offset.Zero },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp),
        ) {
            // Tinted VibrantCyan, unlike the other icons here, which are white.
            Icon(
                Icons.Rounded.CenterFocusStrong,
                contentDescription = "إعادة ضبط الحجم",
                tint = VibrantCyan
            )
        }
    }
}

@Composable
private fun BoxScope.InAppVideoViewerContent(
    request: InAppMediaPreviewRequest,
    onOpenExternal: () -> Unit,
) {
    // The AndroidView factory sets this reference, and the seek buttons and the dispose handler
    // read it. It is remembered without a key, so it lasts as long as this composable stays in
    // composition.
    val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
    val mediaPlayerRef: MutableState<MediaPlayer?> = remember { mutableStateOf(null) }
    // Keyed on request, so a new item starts with failed false. The error listener sets it to
    // true, and the branch below then returns before the AndroidView, which removes the player
    // view.
    var failed by remember(request) { mutableStateOf(false) }

    // يوقف تشغيل الفيديو ويمسح مراجع العارض والمشغل عند التخلص من المعاين.
    DisposableEffect(Unit) {
        // Because the effect is keyed on Unit, this handler runs only when the video content
        // leaves composition, not when request changes.
        onDispose {
            // Exceptions from stopPlayback are swallowed so both references below are always
            // cleared.
            runCatching { videoViewRef.value?.stopPlayback() }
            // Nulling both states drops the references to the view and player after disposal.
            videoViewRef.value = null
            mediaPlayerRef.value = null
        }
    }

    if (failed) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("تعذر تشغيل الفيديو هنا", color = Color.White)
            Spacer(Modifier.size(12.dp))
            // This button calls the same onOpenExternal as the icon in the top bar.
            Button(onClick = onOpenExternal) {
                // The icon has no description because the text beside it already names the
                // action for screen readers.
                Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("فتح بمشغل الجهاز")
            }
        }
        return
    }

    // The factory runs once when the view is created, so the source and listeners are set only at
    // that point. A non-blank localPath is used in preference to remoteUrl.
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                if (request.localPath.isNotBlank()) setVideoPath(request.localPath)
                else setVideoURI(Uri.parse(request.remoteUrl))
                // Playback starts automatically once the source is prepared, and the prepared
                // player is stored in mediaPlayerRef.
                setOnPreparedListener { player ->
                    mediaPlayerRef.value = player
                    start()
                }
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog. Setting failed recomposes this composable into the fallback
                // message.
                setOnErrorListener { _, _, _ ->
                    failed = true
                    true
                }
                videoViewRef.value = this
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.Center),
    )
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // Rewinding clamps at zero: at 4 000 ms the seek goes to 0, not to -6 000. Neither button
        // does anything before the view has been created.
        IconButton(onClick = { videoViewRef.value?.let { it.seekTo((it.currentPosition - 10_000).coerceAtLeast(0)) } }) {
            Icon(
                Icons.Rounded.Replay10,
                contentDescription = "إرجاع 10 ثوانٍ",
                tint = Color.White
            )
        }
        // At 25 000 ms this seeks to 35 000 ms. No upper bound is applied here; seeking past the
        // end is left to VideoView.
        IconButton(onClick = { videoViewRef.value?.let { it.seekTo(it.currentPosition + 10_000) } }) {
            Icon(
                Icons.Rounded.Forward10,
                contentDescription = "تقديم 10 ثوانٍ",
                tint = Color.White
            )
        }
    }
}
