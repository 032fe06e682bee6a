package com.example.ui.components

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * يوقف تشغيل الفيديو ويمسح مراجع العارض والمشغل عند التخلص من المعاين.
 */
class `InAppMediaPreviewDialogKt$InAppVideoViewerContent$lambda$67$lambda$66$$inlined$onDispose$1`(
    private val scope: DisposableEffectScope,
    private val videoViewRef: MutableState<VideoView?>,
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        with(scope) {
            // Exceptions from stopPlayback are swallowed so both references below are always
            // cleared.
            runCatching { videoViewRef.value?.stopPlayback() }
            // Nulling both states drops the references to the view and player after disposal.
            videoViewRef.value = null
            mediaPlayerRef.value = null
        }
    }
}
