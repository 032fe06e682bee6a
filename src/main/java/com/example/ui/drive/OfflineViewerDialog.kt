/*
 * Shows one downloaded copy in a read-only dialog by reading it from its local path. It uses the
 * same image test as the vault screen and decodes the bitmap once per path, reusing it across
 * recompositions. Below the picture it shows the note text, the formatted size, and a button that
 * passes the path and mime type to FileStorageHelper.openLocalFile, all inside a scrolling column.
 */
package com.example.ui.drive

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.DriveFileType
import com.example.data.model.isImageMedia
import com.example.data.preferences.OfflineDownloadedFile
import com.example.util.FileStorageHelper
import java.io.File

/**
 * Shows a downloaded copy from the device: the picture of an image, the text of a note, and a
 * button that hands the local file to another app.
 */
@Composable
fun OfflineViewerDialog(
    offlineFile: OfflineDownloadedFile,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val isImage = offlineFile.fileType == DriveFileType.IMAGE.key || isImageMedia(offlineFile.mimeType, offlineFile.name)
    // Remembered by localPath, so the file is read and decoded again only when the path changes. A
    // non-image or a missing file gives null. BitmapFactory.decodeByteArray also returns null for
    // bytes it cannot decode. In each of these cases no picture is drawn.
    val bitmap = remember(offlineFile.localPath) {
        if (isImage && File(offlineFile.localPath).exists()) File(offlineFile.localPath).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
    }
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("offline_viewer_dialog"),
        title = { Text(offlineFile.name) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (bitmap != null) {
                    // Fills the width but is capped at 360dp tall, so the note and button below
                    // stay reachable by scrolling.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = offlineFile.name,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)
                    )
                }
                // Depends only on noteContent, so any file with non-blank note text shows it,
                // whatever its type.
                if (offlineFile.noteContent.isNotBlank()) {
                    Text(offlineFile.noteContent, modifier = Modifier.testTag("offline_viewer_note"))
                }
                Text(FileStorageHelper.formatSize(offlineFile.sizeBytes))
                // Opening the file in another app leaves this dialog open.
                OutlinedButton(
                    onClick = { FileStorageHelper.openLocalFile(context, offlineFile.localPath, offlineFile.mimeType) },
                    content = openExternallyButtonContent
                )
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("إغلاق") } }
    )
}
