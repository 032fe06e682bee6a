/*
 * Shows one Drive file in an alert dialog, with a preview above its action buttons, and keeps the
 * edited name, edited note, move-list toggle and full-screen flag as local state keyed by the file
 * id. The preview bitmap is decoded from the local file when that path exists, and from the stored
 * thumbnail otherwise. Image and video files can also open a full-screen preview that is composed
 * alongside the dialog. Every action goes out through the caller's callbacks. Move and delete call
 * onDismiss right after their callback, while star, download and save leave the dialog open.
 */
package com.example.ui.drive

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.DriveFile
import com.example.data.model.DriveFileType
import com.example.data.model.DriveFolder
import com.example.ui.components.InAppMediaPreviewDialog
import com.example.ui.components.InAppMediaPreviewRequest
import com.example.util.FileStorageHelper
import java.io.File

/**
 * Preview of one Drive file (picture, note text or link) with its actions: star, offline copy,
 * removal of the offline copy, and — by permission — rename and move ([canUpload]) and delete ([canPinOrUpload]).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilePreviewAndActionsDialog(
    file: DriveFile,
    allFolders: List<DriveFolder>,
    canUpload: Boolean,
    canPinOrUpload: Boolean,
    isOffline: Boolean,
    isDownloading: Boolean,
    onDismiss: () -> Unit,
    onToggleStar: () -> Unit,
    onDownloadOffline: () -> Unit,
    onOpenOffline: () -> Unit,
    onMoveFile: (targetFolderId: String) -> Unit,
    onRenameFile: (name: String, noteContent: String) -> Unit,
    onDeleteFile: () -> Unit,
    onOpenExternalUrl: (String) -> Unit = {},
    onRemoveOffline: (() -> Unit)? = null,
) {
    // Keying on file.id resets the edited name when the dialog is reused for a different file, but
    // a new file.name for the same id does not reset it.
    var name by remember(file.id) { mutableStateOf(file.name) }
    var note by remember(file.id) { mutableStateOf(file.noteContent) }
    // Both flags also return to false whenever the file id changes.
    var showMoveTargets by remember(file.id) { mutableStateOf(false) }
    var showFullScreen by remember(file.id) { mutableStateOf(false) }
    val context = LocalContext.current
    // Recomputed only when the id, local path or thumbnail changes. Non-image files get null. An
    // existing local file is read fully into memory and decoded, and the thumbnail is used only
    // when that path is blank or missing. BitmapFactory returns null for bytes it cannot decode.
    val bitmap = remember(file.id, file.localUri, file.thumbnailBase64) {
        if (!file.isImageFile) null
        else if (file.localUri.isNotBlank() && File(file.localUri).exists()) File(file.localUri).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        else FileStorageHelper.decodeBase64Bitmap(file.thumbnailBase64)
    }
    // Dismissing the full-screen preview only clears its flag, so the AlertDialog underneath stays
    // open. Its external-open action passes the local path and MIME type.
    if (showFullScreen) {
        InAppMediaPreviewDialog(
            request = InAppMediaPreviewRequest(
                title = file.name,
                isVideo = file.isVideoFile,
                localPath = file.localUri,
                remoteUrl = file.remoteUrl,
                mimeType = file.mimeType,
                thumbnailBase64 = file.thumbnailBase64,
                sizeBytes = file.sizeBytes
            ),
            onDismiss = { showFullScreen = false },
            onOpenExternal = { FileStorageHelper.openLocalFile(context, file.localUri, file.mimeType) }
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("file_preview_dialog"),
        title = { Text(file.name) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A null bitmap simply leaves the picture out, with no placeholder.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = file.name,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).testTag("file_preview_image")
                    )
                }
                // This follows the type flags, not the bitmap, so a video or an undecodable image
                // still gets the full-screen button.
                if (file.isImageFile || file.isVideoFile) {
                    OutlinedButton(onClick = { showFullScreen = true }) { Text("عرض بملء الشاشة") }
                }
                if (file.fileType == DriveFileType.NOTE.key) {
                    Text(file.noteContent, modifier = Modifier.testTag("file_preview_note"))
                }
                // A link file with a blank URL shows neither the URL text nor the open button.
                if (file.fileType == DriveFileType.LINK.key && file.remoteUrl.isNotBlank()) {
                    Text(file.remoteUrl)
                    OutlinedButton(onClick = { onOpenExternalUrl(file.remoteUrl) }) { Text("فتح الرابط") }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = onToggleStar) {
                        Text(if (file.isStarred) "إزالة من المفضلة" else "إضافة للمفضلة")
                    }
                    when {
                        isDownloading -> CircularProgressIndicator()
                        isOffline -> TextButton(onClick = onOpenOffline) { Text("فتح النسخة الأوفلاين") }
                        else -> TextButton(onClick = onDownloadOffline) { Text("تنزيل أوفلاين") }
                    }
                    // This button depends only on whether the caller supplied the callback, not on
                    // isOffline.
                    if (onRemoveOffline != null) {
                        TextButton(onClick = onRemoveOffline) { Text("حذف من التنزيلات") }
                    }
                }
                // canUpload gates renaming, note editing and moving, while delete is gated
                // separately by canPinOrUpload.
                if (canUpload) {
                    HorizontalDivider()
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("اسم الملف") },
                        singleLine = true,
                        modifier = Modifier.testTag("file_name_input")
                    )
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        label = { Text("ملاحظة") },
                        modifier = Modifier.testTag("file_note_input")
                    )
                    // The name is trimmed before it is sent, and the note is sent unchanged.
                    // Because the button is disabled for a blank name, the trimmed name is never
                    // empty. For example, "  a " is sent as "a".
                    TextButton(
                        onClick = { onRenameFile(name.trim(), note) },
                        enabled = name.isNotBlank()
                    ) { Text("حفظ التعديلات") }
                    // Each press flips the target list between shown and hidden.
                    TextButton(onClick = { showMoveTargets = !showMoveTargets }) { Text("نقل إلى مجلد") }
                    if (showMoveTargets) {
                        // A root entry is put in front of allFolders, and the file's current
                        // folder is then filtered out. With the file in one of three folders, the
                        // list shows root and the other two.
                        val targets = listOf(DriveFolder(id = DriveFolder.ROOT_FOLDER_ID, name = "الرئيسية")) + allFolders
                        targets.filter { it.id != file.folderId }.forEach { target ->
                            TextButton(
                                onClick = {
                                    onMoveFile(target.id)
                                    onDismiss()
                                },
                                modifier = Modifier.testTag("move_target_${target.id}")
                            ) { Text(target.name) }
                        }
                    }
                }
                // No confirmation step is shown here: onDeleteFile runs and then the dialog is
                // dismissed.
                if (canPinOrUpload) {
                    TextButton(
                        onClick = {
                            onDeleteFile()
                            onDismiss()
                        },
                        modifier = Modifier.testTag("file_delete_button")
                    ) { Text("حذف الملف") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("إغلاق") } }
    )
}
