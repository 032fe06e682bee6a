/*
 * Draws the folder and file cards used by the Drive and Favorites lists, a counted section header,
 * and the mapping from a file type to its icon. All drawing happens in FolderCardItem and
 * FileCardItemWithNote. Every other card function only renames or fixes parameters and forwards to
 * one of those two, so a change to a card's look reaches every list that uses it. The cards keep
 * no state of their own: flags such as starred, offline, downloading and permissions come from the
 * caller, and every tap goes out through a callback. GridItemData lets a grid hold folders and
 * files in one sequence.
 */
package com.example.ui.drive

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.DownloadForOffline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material.icons.rounded.StickyNote2
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.DriveFile
import com.example.data.model.DriveFileType
import com.example.data.model.DriveFolder
import com.example.data.preferences.OfflineDownloadedFile
import com.example.ui.hub.FolderCardContent
import com.example.ui.theme.LocalGlassTokens
import com.example.util.FileStorageHelper

/** One cell of a mixed grid of folders and files. */
sealed class GridItemData {
    /**
     * Wraps a folder so that a row mixing folders and files can be split with a when over the
     * sealed type.
     */
    data class FolderSlot(val folder: DriveFolder) : GridItemData()
    data class FileSlot(val file: DriveFile) : GridItemData()
}

/** Section title with the number of items below it. */
@Composable
fun DriveSectionHeader(title: String, count: Int, modifier: Modifier = Modifier) {
    // Renders as the title followed by the count in brackets. For example, a count of 3 appends "
    // (3)". Vertical padding is added after the caller's modifier.
    Text(
        text = "$title ($count)",
        style = MaterialTheme.typography.titleSmall,
        color = LocalGlassTokens.current.textPrimary,
        modifier = modifier.padding(vertical = 4.dp)
    )
}

/**
 * The raw fileType string goes through DriveFileType.fromKey. The when has no else branch, so it
 * must cover every value fromKey can return, and a new type will not compile until it gets an icon
 * here.
 */
internal fun fileTypeIcon(file: DriveFile): ImageVector = when (DriveFileType.fromKey(file.fileType)) {
    DriveFileType.IMAGE -> Icons.Rounded.Image
    DriveFileType.PDF -> Icons.Rounded.PictureAsPdf
    DriveFileType.LINK -> Icons.Rounded.Link
    DriveFileType.NOTE -> Icons.Rounded.StickyNote2
    DriveFileType.DOCUMENT -> Icons.Rounded.Description
}

/**
 * A folder card: the folder's icon, name and subject, then its actions. Edit needs [canManage];
 * delete needs [canManage] and [canPinAndDelete]. A long press runs [onLongClick]. [breadcrumb],
 * [onShareFolder] and [matchesSearch] are taken from the Favorites callers and not drawn.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FolderCardItem(
    folder: DriveFolder,
    isGridView: Boolean,
    canManage: Boolean,
    canPinAndDelete: Boolean,
    onClick: () -> Unit,
    onToggleStar: () -> Unit,
    onDownloadFolder: () -> Unit,
    onDeleteFolder: () -> Unit,
    onEditFolder: () -> Unit,
    modifier: Modifier = Modifier,
    notes: List<DriveFile> = emptyList(),
    itemCount: Int = notes.size,
    breadcrumb: List<DriveFolder> = emptyList(),
    onLongClick: () -> Unit = {},
    onShareFolder: () -> Unit = {},
    matchesSearch: Boolean = true,
    offlineDownloadedFolder: Boolean = false,
) {
    // The glass theme colours are read from the LocalGlassTokens composition local and shared with
    // FolderCardContent below.
    val tokens = LocalGlassTokens.current
    // The whole card takes both a tap and a long press. The icon buttons inside it have their own
    // click handlers.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("folder_card_${folder.id}")
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) {
        // Grid cells get 10 dp of padding and list rows get 12 dp. The file card uses the same
        // pair.
        Column(Modifier.padding(if (isGridView) 10.dp else 12.dp)) {
            // FolderCardContent draws the folder's icon, name and subject, so the look of that
            // header is changed there rather than here.
            Box(Modifier.fillMaxWidth()) { FolderCardContent(folder = folder, tokens = tokens) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count takes all free width through weight(1f), which pushes the action
                // buttons to the end of the row. itemCount defaults to notes.size, so a caller
                // that passes neither shows 0.
                Text(
                    "$itemCount عناصر",
                    style = MaterialTheme.typography.labelSmall,
                    color = tokens.textSecondary,
                    modifier = Modifier.weight(1f)
                )
                // Both the icon and its spoken description follow folder.isStarred. The caller
                // performs the toggle, so the icon flips only after the caller's data changes.
                IconButton(onClick = onToggleStar) {
                    Icon(
                        if (folder.isStarred) Icons.Rounded.Star else Icons.Rounded.StarOutline,
                        contentDescription = if (folder.isStarred) "إزالة من المفضلة" else "إضافة للمفضلة"
                    )
                }
                // The done icon appears when offlineDownloadedFolder is true. Either way, the same
                // onDownloadFolder callback runs, and what a repeated tap does is up to the
                // caller.
                IconButton(onClick = onDownloadFolder) {
                    Icon(
                        if (offlineDownloadedFolder) Icons.Rounded.DownloadDone else Icons.Rounded.DownloadForOffline,
                        contentDescription = "تنزيل المجلد أوفلاين"
                    )
                }
                // Edit depends only on canManage and is independent of canPinAndDelete.
                if (canManage) {
                    IconButton(onClick = onEditFolder) {
                        Icon(Icons.Rounded.Edit, contentDescription = "تعديل المجلد")
                    }
                }
                // FolderRow sets canManage from whether onEdit exists, so a null onEdit hides this
                // button even when canPinAndDelete is true.
                if (canManage && canPinAndDelete) {
                    IconButton(onClick = onDeleteFolder) {
                        Icon(Icons.Rounded.Delete, contentDescription = "حذف المجلد")
                    }
                }
            }
        }
    }
}

/**
 * A file card: type icon, name, size or note text, star and offline download. A tap opens the
 * preview; the download button opens the offline copy when there is one. [notes], the move /
 * rename / delete callbacks and [matchesSearch] are taken from the Favorites callers and not drawn
 * (those actions live in the preview dialog).
 */
@Composable
fun FileCardItemWithNote(
    file: DriveFile,
    isGridView: Boolean,
    offlineItem: OfflineDownloadedFile?,
    isDownloading: Boolean,
    onClick: () -> Unit,
    onToggleStar: () -> Unit,
    onDownload: () -> Unit,
    onOpenFilePreview: () -> Unit,
    modifier: Modifier = Modifier,
    isOffline: Boolean = offlineItem != null,
    notes: List<DriveFile> = emptyList(),
    onMoveFile: (String) -> Unit = {},
    onRenameFile: (String, String) -> Unit = { _, _ -> },
    onDeleteFile: () -> Unit = {},
    matchesSearch: Boolean = true,
) {
    val tokens = LocalGlassTokens.current
    // Unlike the folder card, the file card has a plain tap and no long press.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("file_card_${file.id}")
            .clickable(onClick = onClick)
    ) {
        Column(Modifier.padding(if (isGridView) 10.dp else 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The type icon has a null contentDescription, so accessibility reads the name
                // beside it instead.
                Icon(fileTypeIcon(file), contentDescription = null, tint = tokens.textSecondary)
                Column(Modifier.weight(1f)) {
                    // A blank name falls back to the remote address, so an unnamed link still
                    // shows a label. A file with neither shows an empty line.
                    Text(file.name.ifBlank { file.remoteUrl }, style = MaterialTheme.typography.titleSmall, color = tokens.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The subtitle is chosen by comparing the raw key strings, not through
                    // fromKey. Notes show their text, links show their address, and every other
                    // key shows sizeBytes formatted by FileStorageHelper. Long text is cut to one
                    // line with an ellipsis.
                    Text(
                        when (file.fileType) {
                            DriveFileType.NOTE.key -> file.noteContent
                            DriveFileType.LINK.key -> file.remoteUrl
                            else -> FileStorageHelper.formatSize(file.sizeBytes)
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This empty weighted Box pushes the star and download controls to the trailing
                // edge.
                Box(Modifier.weight(1f))
                IconButton(onClick = onToggleStar) {
                    Icon(
                        if (file.isStarred) Icons.Rounded.Star else Icons.Rounded.StarOutline,
                        contentDescription = if (file.isStarred) "إزالة من المفضلة" else "إضافة للمفضلة"
                    )
                }
                when {
                    // The order of these branches matters. An active download takes precedence
                    // over an existing offline copy, so a file that is both offline and
                    // downloading shows the spinner.
                    isDownloading -> CircularProgressIndicator(Modifier.size(20.dp))
                    // isOffline defaults to whether offlineItem is non-null, but GlassFileGridCard
                    // passes it directly together with a null offlineItem.
                    isOffline -> IconButton(onClick = onOpenFilePreview) {
                        Icon(Icons.Rounded.DownloadDone, contentDescription = "فتح النسخة الأوفلاين")
                    }
                    else -> IconButton(onClick = onDownload) {
                        // This button is shown only when the file is neither downloading nor
                        // marked offline.
                        Icon(Icons.Rounded.DownloadForOffline, contentDescription = "تنزيل أوفلاين")
                    }
                }
            }
        }
    }
}

// The Favorites screens name the same two cards by their own names; each draws the card above.

/** Files and subfolders directly inside [folder]. */
internal fun folderItemCount(folder: DriveFolder, allFolders: List<DriveFolder>, allFiles: List<DriveFile>) =
    allFiles.count { it.folderId == folder.id } + allFolders.count { it.parentId == folder.id }

/**
 * Maps nullable edit and delete callbacks onto the card's flags, always in list layout. A null
 * onEdit hides edit and therefore delete, and a null onDelete hides delete. For example, a
 * non-null onEdit with a null onDelete and canPinAndDelete true shows edit only. The forwarded
 * lambdas use ?.invoke, so they do nothing when the callback is null.
 */
@Composable
fun FolderRow(
    folder: DriveFolder,
    itemCount: Int,
    onOpenInDrive: () -> Unit,
    onToggleStar: () -> Unit,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    canPinAndDelete: Boolean,
    onDownloadOffline: () -> Unit,
) = FolderCardItem(
    folder = folder, isGridView = false, itemCount = itemCount, canManage = onEdit != null, canPinAndDelete = canPinAndDelete && onDelete != null,
    onClick = onOpenInDrive, onToggleStar = onToggleStar, onDownloadFolder = onDownloadOffline,
    onDeleteFolder = { onDelete?.invoke() }, onEditFolder = { onEdit?.invoke() }
)

/**
 * Grid layout that forwards every argument by name and passes the modifier on, so a grid row can
 * give the card a weight.
 */
@Composable
fun GlassFolderGridCard(
    folder: DriveFolder, itemCount: Int, canManageFolders: Boolean, canPinAndDelete: Boolean, onClick: () -> Unit,
    onToggleStar: () -> Unit, onDownload: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, modifier: Modifier = Modifier,
) = FolderCardItem(
    folder = folder, isGridView = true, itemCount = itemCount, canManage = canManageFolders, canPinAndDelete = canPinAndDelete,
    onClick = onClick, onToggleStar = onToggleStar, onDownloadFolder = onDownload, onDeleteFolder = onDelete, onEditFolder = onEdit,
    modifier = modifier
)

/**
 * Same arguments as GlassFolderGridCard but without a modifier, drawn with list padding.
 */
@Composable
fun SheetFolderRow(
    folder: DriveFolder, itemCount: Int, canManageFolders: Boolean, canPinAndDelete: Boolean, onClick: () -> Unit,
    onToggleStar: () -> Unit, onDownload: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit,
) = FolderCardItem(
    folder = folder, isGridView = false, itemCount = itemCount, canManage = canManageFolders, canPinAndDelete = canPinAndDelete,
    onClick = onClick, onToggleStar = onToggleStar, onDownloadFolder = onDownload, onDeleteFolder = onDelete, onEditFolder = onEdit
)

/** [canPin] is not applied: a star is the user's own favourite, not a shared pin. */
@Composable
fun FileGridCard(
    file: DriveFile, offlineFile: OfflineDownloadedFile?, isDownloading: Boolean, onPreview: () -> Unit,
    onToggleStar: () -> Unit, onDownloadOffline: () -> Unit, canPin: Boolean, isGridView: Boolean = true,
) = FileCardItemWithNote(
    file = file, isGridView = isGridView, offlineItem = offlineFile, isDownloading = isDownloading, onClick = onPreview,
    onToggleStar = onToggleStar, onDownload = onDownloadOffline, onOpenFilePreview = onPreview
)

/**
 * Delegates to FileGridCard with isGridView false. The arguments are passed by position, so their
 * order must stay in step with FileGridCard's parameter list.
 */
@Composable
fun FileListItem(
    file: DriveFile, offlineFile: OfflineDownloadedFile?, isDownloading: Boolean, onPreview: () -> Unit,
    onToggleStar: () -> Unit, onDownloadOffline: () -> Unit, canPin: Boolean,
) = FileGridCard(file, offlineFile, isDownloading, onPreview, onToggleStar, onDownloadOffline, canPin, isGridView = false)

/**
 * Takes an isOffline flag instead of an offline record, so offlineItem is null. Both the done
 * button and the plain download button call onDownload.
 */
@Composable
fun GlassFileGridCard(
    file: DriveFile, isOffline: Boolean, isDownloading: Boolean, onOpen: () -> Unit, onToggleStar: () -> Unit,
    onDownload: () -> Unit, modifier: Modifier = Modifier,
) = FileCardItemWithNote(
    file = file, isGridView = true, offlineItem = null, isOffline = isOffline, isDownloading = isDownloading, onClick = onOpen,
    onToggleStar = onToggleStar, onDownload = onDownload, onOpenFilePreview = onDownload, modifier = modifier
)

/**
 * Forwards by position to GlassFileGridCard with the default modifier, so this row is drawn with
 * the 10 dp grid padding.
 */
@Composable
fun SheetFileRow(
    file: DriveFile, isOffline: Boolean, isDownloading: Boolean, onOpen: () -> Unit, onToggleStar: () -> Unit, onDownload: () -> Unit,
) = GlassFileGridCard(file, isOffline, isDownloading, onOpen, onToggleStar, onDownload)
