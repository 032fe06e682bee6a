package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.CenterFocusStrong
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.VibrantCyan

/**
 * محتويات ثابتة لأزرار وأيقونات نافذة معاينة الوسائط.
 */
internal object `ComposableSingletons$InAppMediaPreviewDialogKt` {
    /**
     * Kept as object properties, so every use shares one lambda instance; none of them capture
     * state.
     */
    internal val `lambda$867310395`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = "إغلاق المعاين",
            tint = Color.White
        )
    }

    /**
     * Sized to 19.dp, smaller than the 24.dp default the other icons here use.
     */
    internal val `lambda$-1680405632`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.OpenInNew,
            contentDescription = "فتح بتطبيق خارجي",
            modifier = Modifier.size(19.dp),
            tint = Color.White
        )
    }

    /**
     * Tinted VibrantCyan, unlike the other icons here, which are white.
     */
    internal val `lambda$2077173566`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.CenterFocusStrong,
            contentDescription = "إعادة ضبط الحجم",
            tint = VibrantCyan
        )
    }

    internal val `lambda$-154781046`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Replay10,
            contentDescription = "إرجاع 10 ثوانٍ",
            tint = Color.White
        )
    }

    internal val `lambda$1307097473`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Forward10,
            contentDescription = "تقديم 10 ثوانٍ",
            tint = Color.White
        )
    }

    /**
     * The RowScope receiver makes this Row content. The icon has no description because the text
     * beside it already names the action for screen readers.
     */
    internal val `lambda$-194663658`: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("فتح بمشغل الجهاز")
    }
}
