/*
 * Builds the Drive tab as a single LazyColumn from state the caller owns. Load states, the current
 * folder id, search text, filter, view mode and the offline and downloading sets come in as
 * parameters, and every change goes back out through a callback. Only dialog visibility is kept
 * locally: create folder, create note, edit folder, file preview and offline viewer. On each
 * composition the screen works out permission flags, the visible folders and files, and the
 * breadcrumb path. It then draws the header, search, filters, breadcrumb, action chips, and either
 * a two-column grid or a list split into sections.
 */
package com.example.ui.drive

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.DriveFile
import com.example.data.model.DriveFileType
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.preferences.OfflineDownloadedFile
import com.example.ui.hub.OpenFolderInDriveAction
import com.example.ui.theme.LocalGlassTokens
import com.example.ui.viewmodel.DriveFilter

/**
 * The Drive tab: the folders and files of the current folder (or, while a search runs, of the
 * whole library), breadcrumb, search, filter chips, grid or list, and the create / edit / delete
 * controls the user's permissions allow (a null profile grants full access, as in Favorites).
 */
@Composable
fun DriveScreen(
    userName: String,
    userEmail: String?,
    currentUserProfile: UserProfile?,
    isDarkGlass: Boolean,
    onToggleDarkGlass: (Boolean) -> Unit,
    onOpenStudyChat: () -> Unit,
    onOpenFavorites: () -> Unit,
    foldersState: UiState<List<DriveFolder>>,
    filesState: UiState<List<DriveFile>>,
    offlineFiles: List<OfflineDownloadedFile>,
    downloadingFileIds: Set<String>,
    currentFolderId: String?,
    searchQuery: String,
    selectedFilter: DriveFilter,
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    onFolderSelected: (String) -> Unit,
    onBreadcrumbSelected: (String) -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onFilterChanged: (DriveFilter) -> Unit,
    onCreateFolder: (name: String, subjectTag: String, colorKey: GlassColorKey) -> Unit,
    onUploadPicker: () -> Unit,
    onAddDriveLink: () -> Unit,
    onOpenExternalUrl: (String) -> Unit,
    onDownloadFile: (DriveFile) -> Unit,
    onDeleteOfflineFile: (String) -> Unit,
    onToggleFavorite: (DriveFile) -> Unit,
    onRenameFile: (fileId: String, newName: String, noteContent: String) -> Unit,
    onDeleteFile: (String) -> Unit,
    onRenameFolder: (folderId: String, newName: String, subjectTag: String, colorKey: GlassColorKey) -> Unit,
    onToggleFolderFavorite: (DriveFolder) -> Unit,
    onDeleteFolder: (String) -> Unit,
    onMoveFile: (fileId: String, targetFolderId: String) -> Unit,
    onCreateNote: (title: String, content: String) -> Unit,
    onDownloadFolder: (DriveFolder) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalGlassTokens.current
    // Any state other than Success, whether loading or error, is treated as no data here. The when
    // near the end decides what to draw for those states.
    val allFolders = (foldersState as? UiState.Success)?.data ?: emptyList()
    val allFiles = (filesState as? UiState.Success)?.data ?: emptyList()
    // Rebuilt only when the offline list changes. If two entries share a fileId, associateBy keeps
    // the last one. Lookups here feed both the card icons and the preview dialog.
    val offlineMap = remember(offlineFiles) { offlineFiles.associateBy { it.fileId } }
    // A null current folder means the root, so filtering and the breadcrumb both use
    // ROOT_FOLDER_ID.
    val folderId = currentFolderId ?: DriveFolder.ROOT_FOLDER_ID

    // canManageFolders gates the new-folder chip and the edit buttons on cards. Folder delete
    // needs canPinAndDelete as well. The upload, link and note chips depend on canUploadFiles.
    val canManageFolders = currentUserProfile?.effectiveCanManageFolders ?: true
    val canUploadFiles = currentUserProfile?.effectiveCanUploadFiles ?: true
    val canPinAndDelete = currentUserProfile?.effectiveCanPinAndDelete ?: true

    // Dialog flags are held with plain remember rather than a saveable form, so they are not kept
    // across activity recreation.
    var showCreateFolder by remember { mutableStateOf(false) }
    var showCreateNote by remember { mutableStateOf(false) }
    // Holds the folder as it was when edit was tapped. The dialog keeps showing that copy even if
    // the list changes later.
    var editingFolder by remember { mutableStateOf<DriveFolder?>(null) }
    // Only the id of this stored file matters, because the dialog below looks up the latest copy
    // by that id.
    var selectedFileForPreview by remember { mutableStateOf<DriveFile?>(null) }
    var openingOfflineFile by remember { mutableStateOf<OfflineDownloadedFile?>(null) }

    // Each dialog is composed only while its state is set, and each dismiss clears that state.
    if (showCreateFolder) {
        // onCreateFolder is passed straight through, so the name, subject and colour from the
        // dialog reach the caller unchanged.
        FolderEditorDialog(folder = null, onDismiss = { showCreateFolder = false }, onConfirm = onCreateFolder)
    }
    // The confirm callback binds this folder's id, so onRenameFolder receives the id along with
    // the new name, subject and colour.
    editingFolder?.let { folder ->
        FolderEditorDialog(
            folder = folder,
            onDismiss = { editingFolder = null },
            onConfirm = { name, subject, colorKey -> onRenameFolder(folder.id, name, subject, colorKey) }
        )
    }
    if (showCreateNote) {
        StudyNoteDialog(onDismiss = { showCreateNote = false }, onConfirm = onCreateNote)
    }
    // The viewer opens from a card's done button or from the preview's open-offline action, and
    // closing it clears the state.
    openingOfflineFile?.let { offFile ->
        OfflineViewerDialog(offlineFile = offFile, onClose = { openingOfflineFile = null })
    }
    selectedFileForPreview?.let { previewFile ->
        val currentFile = allFiles.find { it.id == previewFile.id } ?: previewFile
        val matchedOffline = offlineMap[currentFile.id]
        // Open-offline always closes the preview, but it opens the viewer only when an offline
        // record exists. Remove-offline is passed as null when there is no offline copy.
        // canPinOrUpload is true if either the upload or the pin-and-delete permission is granted.
        FilePreviewAndActionsDialog(
            file = currentFile,
            allFolders = allFolders,
            canUpload = canUploadFiles,
            canPinOrUpload = canUploadFiles || canPinAndDelete,
            isOffline = matchedOffline != null,
            isDownloading = currentFile.id in downloadingFileIds,
            onDismiss = { selectedFileForPreview = null },
            onToggleStar = { onToggleFavorite(currentFile) },
            onDownloadOffline = { onDownloadFile(currentFile) },
            onOpenOffline = {
                if (matchedOffline != null) openingOfflineFile = matchedOffline
                selectedFileForPreview = null
            },
            onMoveFile = { target -> onMoveFile(currentFile.id, target) },
            onRenameFile = { name, note -> onRenameFile(currentFile.id, name, note) },
            onDeleteFile = { onDeleteFile(currentFile.id) },
            onOpenExternalUrl = onOpenExternalUrl,
            onRemoveOffline = if (matchedOffline != null) { { onDeleteOfflineFile(currentFile.id) } } else null
        )
    }

    // A search looks through the whole library; otherwise only the current folder is listed.
    val searching = searchQuery.isNotBlank()
    // During a search, folders match on name or subject tag across the whole library, ignoring
    // case. Otherwise only direct children of the current folder are listed. Only the ALL and
    // FOLDERS filters keep folders, so IMAGES, for example, shows no folders at all.
    val visibleFolders = allFolders.filter { folder ->
        val inScope = if (searching) {
            folder.name.contains(searchQuery, ignoreCase = true) || folder.subjectTag.contains(searchQuery, ignoreCase = true)
        } else folder.parentId == folderId
        inScope && (selectedFilter == DriveFilter.ALL || selectedFilter == DriveFilter.FOLDERS)
    }
    // Files match a search on name or note text, or otherwise must sit directly in the current
    // folder.
    val visibleFiles = allFiles.filter { file ->
        val inScope = if (searching) {
            file.name.contains(searchQuery, ignoreCase = true) || file.noteContent.contains(searchQuery, ignoreCase = true)
        } else file.folderId == folderId
        val type = DriveFileType.fromKey(file.fileType)
        // DriveFilter is an enum and this when has no else branch, so a new filter value must be
        // handled here before the code compiles.
        val matchesFilter = when (selectedFilter) {
            DriveFilter.ALL -> true
            DriveFilter.FOLDERS -> false
            // Images are chosen through the file's isImageFile property, while the other filters
            // compare the type resolved from the key.
            DriveFilter.IMAGES -> file.isImageFile
            DriveFilter.DOCS -> type == DriveFileType.PDF || type == DriveFileType.DOCUMENT
            DriveFilter.LINKS -> type == DriveFileType.LINK
            DriveFilter.NOTES -> type == DriveFileType.NOTE
        }
        inScope && matchesFilter
    }
    // Root first, then each parent down to the current folder.
    val breadcrumb = remember(allFolders, folderId) {
        // The walk starts at the current folder and climbs parentId links, putting each folder at
        // the front of the path. For example, with C inside B inside A, and A's parent not among
        // the loaded folders, the path is A, B, C. At the root, when the root is not among the
        // loaded folders, the path is empty.
        val byId = allFolders.associateBy { it.id }
        val path = mutableListOf<DriveFolder>()
        var cursor = byId[folderId]
        // The walk stops if a folder repeats, so a cycle in parentId links cannot loop forever.
        while (cursor != null && path.none { it.id == cursor!!.id }) {
            path.add(0, cursor)
            cursor = byId[cursor.parentId]
        }
        path
    }

    // These local builders let the grid and the list share one set of callbacks. Only the layout
    // flag and the modifier differ between them.
    @Composable
    fun folderCard(folder: DriveFolder, grid: Boolean, cardModifier: Modifier = Modifier) {
        // The item count covers direct files and subfolders across the whole library, not the
        // filtered lists, so search and filters do not change a folder's number. Edit opens the
        // local dialog instead of calling out.
        FolderCardItem(
            folder = folder,
            isGridView = grid,
            itemCount = folderItemCount(folder, allFolders, allFiles),
            canManage = canManageFolders,
            canPinAndDelete = canPinAndDelete,
            onClick = OpenFolderInDriveAction(onFolderSelected, folder),
            onToggleStar = { onToggleFolderFavorite(folder) },
            onDownloadFolder = { onDownloadFolder(folder) },
            onDeleteFolder = { onDeleteFolder(folder.id) },
            onEditFolder = { editingFolder = folder },
            modifier = cardModifier
        )
    }

    @Composable
    fun fileCard(file: DriveFile, grid: Boolean, cardModifier: Modifier = Modifier) {
        // A tap opens the preview dialog. The done button opens the offline viewer directly and
        // does nothing if the offline record has gone.
        FileCardItemWithNote(
            file = file,
            isGridView = grid,
            offlineItem = offlineMap[file.id],
            isDownloading = file.id in downloadingFileIds,
            onClick = { selectedFileForPreview = file },
            onToggleStar = { onToggleFavorite(file) },
            onDownload = { onDownloadFile(file) },
            onOpenFilePreview = { offlineMap[file.id]?.let { openingOfflineFile = it } },
            modifier = cardModifier
        )
    }

    // The 110 dp of bottom padding leaves extra space below the last card.
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("drive_screen"),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("مرحباً، $userName", style = MaterialTheme.typography.headlineSmall, color = tokens.textPrimary)
                    Text("ملفاتك الدراسية", style = MaterialTheme.typography.bodySmall, color = tokens.textSecondary)
                }
                IconButton(onClick = onOpenFavorites, modifier = Modifier.testTag("drive_open_favorites")) {
                    Icon(Icons.Rounded.Star, contentDescription = "المفضلة", tint = tokens.textPrimary)
                }
                IconButton(onClick = onOpenStudyChat) {
                    Icon(Icons.AutoMirrored.Rounded.Chat, contentDescription = "المحادثات", tint = tokens.textPrimary)
                }
                // Sends the flipped value. The icon shows the mode that a tap switches to.
                IconButton(onClick = { onToggleDarkGlass(!isDarkGlass) }) {
                    Icon(
                        if (isDarkGlass) Icons.Rounded.LightMode else Icons.Rounded.DarkMode,
                        contentDescription = "تبديل المظهر",
                        tint = tokens.textPrimary
                    )
                }
            }
        }
        item {
            // The field shows the caller's searchQuery and reports every keystroke, so the text
            // changes only after the caller updates that state.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChanged,
                placeholder = { Text("ابحث في ملفاتك...") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("drive_search_input")
            )
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One chip is drawn for each DriveFilter entry, in declaration order. Each tag
                // uses the lowercased enum name, for example drive_filter_images.
                DriveFilter.entries.forEach { filter ->
                    FilterChip(
                        selected = selectedFilter == filter,
                        onClick = { onFilterChanged(filter) },
                        label = { Text(filter.label) },
                        modifier = Modifier.testTag("drive_filter_${filter.name.lowercase()}")
                    )
                }
                IconButton(onClick = onToggleGridView, modifier = Modifier.testTag("drive_toggle_view")) {
                    Icon(
                        if (isGridView) Icons.AutoMirrored.Rounded.ViewList else Icons.Rounded.GridView,
                        contentDescription = "تبديل العرض",
                        tint = tokens.textPrimary
                    )
                }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The root crumb is always drawn and sends ROOT_FOLDER_ID. Path crumbs follow it,
                // and the last one is the current folder, which can also be tapped.
                Text(
                    "الرئيسية",
                    color = tokens.textPrimary,
                    modifier = Modifier
                        .testTag("breadcrumb_root")
                        .clickable { onBreadcrumbSelected(DriveFolder.ROOT_FOLDER_ID) }
                        .padding(6.dp)
                )
                breadcrumb.forEach { crumb ->
                    Text(" / ", color = tokens.textSecondary)
                    Text(
                        crumb.name,
                        color = tokens.textPrimary,
                        modifier = Modifier
                            .testTag("breadcrumb_${crumb.id}")
                            .clickable { onBreadcrumbSelected(crumb.id) }
                            .padding(6.dp)
                    )
                }
            }
        }
        // The whole action row is skipped when neither permission is granted, so no empty row
        // takes up spacing.
        if (canManageFolders || canUploadFiles) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (canManageFolders) {
                        AssistChip(onClick = { showCreateFolder = true }, label = { Text("مجلد جديد") }, modifier = Modifier.testTag("drive_new_folder"))
                    }
                    // Upload, link and note all need canUploadFiles. Upload and link call out to
                    // the caller, while the note chip opens the local StudyNoteDialog.
                    if (canUploadFiles) {
                        AssistChip(onClick = onUploadPicker, label = { Text("رفع صورة") }, modifier = Modifier.testTag("drive_upload_photo"))
                        AssistChip(onClick = onAddDriveLink, label = { Text("إضافة رابط") }, modifier = Modifier.testTag("drive_add_link"))
                        AssistChip(onClick = { showCreateNote = true }, label = { Text("ملاحظة جديدة") }, modifier = Modifier.testTag("drive_new_note"))
                    }
                }
            }
        }

        when {
            // The first true branch wins. Loading in either list beats any error, and a folder
            // error beats a file error. Emptiness is checked only after both, so an error never
            // shows as an empty folder.
            foldersState is UiState.Loading || filesState is UiState.Loading -> item {
                Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            foldersState is UiState.Error -> item { Text(foldersState.message, color = MaterialTheme.colorScheme.error) }
            filesState is UiState.Error -> item { Text(filesState.message, color = MaterialTheme.colorScheme.error) }
            // The message separates a search or filter with no hits from a folder that is actually
            // empty.
            visibleFolders.isEmpty() && visibleFiles.isEmpty() -> item {
                Text(
                    if (searching || selectedFilter != DriveFilter.ALL) "لا توجد نتائج مطابقة" else "هذا المجلد فارغ",
                    color = tokens.textSecondary,
                    modifier = Modifier.padding(vertical = 24.dp)
                )
            }
            isGridView -> {
                // The header counts folders and files together, because the grid does not split
                // them into sections.
                item { DriveSectionHeader(title = "العناصر", count = visibleFolders.size + visibleFiles.size) }
                // Folders then files, two cards per row; a lone last card keeps half the width.
                val rows = (visibleFolders.map { GridItemData.FolderSlot(it) } + visibleFiles.map { GridItemData.FileSlot(it) }).chunked(2)
                // For 3 folders and 2 files, chunked(2) gives the rows (F1, F2), (F3, file1) and
                // (file2). These rows have no key, so they are tracked by position.
                items(rows) { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { element ->
                            when (element) {
                                is GridItemData.FolderSlot -> folderCard(element.folder, true, Modifier.weight(1f))
                                is GridItemData.FileSlot -> fileCard(element.file, true, Modifier.weight(1f))
                            }
                        }
                        // Fills the empty second half of a one-card row, so the card's weight(1f)
                        // gives it half the row instead of all of it.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            else -> {
                if (visibleFolders.isNotEmpty()) {
                    item { DriveSectionHeader(title = "المجلدات", count = visibleFolders.size) }
                    // Keys carry a kind prefix, so a folder and a file with the same id still get
                    // distinct keys in the LazyColumn.
                    items(visibleFolders, key = { "folder_${it.id}" }) { folder -> folderCard(folder, false) }
                }
                if (visibleFiles.isNotEmpty()) {
                    item { DriveSectionHeader(title = "الملفات", count = visibleFiles.size) }
                    items(visibleFiles, key = { "file_${it.id}" }) { file -> fileCard(file, false) }
                }
            }
        }
    }
}

/** Title and text of a new study note; confirm passes both and closes the dialog. */
@Composable
private fun StudyNoteDialog(onDismiss: () -> Unit, onConfirm: (title: String, content: String) -> Unit) {
    // Title and content start empty each time the dialog enters composition.
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("note_editor_dialog"),
        title = { Text("ملاحظة جديدة") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("العنوان") },
                    singleLine = true,
                    modifier = Modifier.testTag("note_title_input")
                )
                // This field is not single-line. On confirm the content is passed as typed while
                // the title is trimmed. An empty body is allowed, and save is enabled once the
                // title has non-whitespace text.
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    label = { Text("نص الملاحظة") },
                    modifier = Modifier.testTag("note_content_input")
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(title.trim(), content)
                    onDismiss()
                },
                enabled = title.isNotBlank(),
                modifier = Modifier.testTag("note_save_button")
            ) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } }
    )
}
