package com.example.ui.drive

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.DriveFile
import com.example.data.model.DriveFileType
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey
import com.example.data.model.UiState
import com.example.data.preferences.OfflineDownloadedFile
import com.example.ui.theme.LocalGlassTokens

@Composable
fun FavoritesScreen(
    foldersState: UiState<List<DriveFolder>>,
    filesState: UiState<List<DriveFile>>,
    offlineMap: Map<String, OfflineDownloadedFile>,
    downloadingFileIds: Set<String>,
    canManageFolders: Boolean,
    canPinAndDelete: Boolean,
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    onBack: () -> Unit,
    onOpenFolderInDrive: (DriveFolder) -> Unit,
    onToggleFolderStar: (DriveFolder) -> Unit,
    onRenameFolder: (String, String, String, GlassColorKey) -> Unit,
    onDeleteFolder: (String) -> Unit,
    onDownloadFolderOffline: (DriveFolder) -> Unit,
    onToggleFileStar: (DriveFile) -> Unit = {},
    onDownloadFileOffline: (DriveFile) -> Unit = {},
    onMoveFile: (fileId: String, targetFolderId: String) -> Unit = { _, _ -> },
    onRenameFile: (fileId: String, newName: String, subject: String) -> Unit = { _, _, _ -> },
    onDeleteFile: (String) -> Unit = {}
) {
    val tokens = LocalGlassTokens.current
    var searchQuery by remember { mutableStateOf("") }
    var selectedTab by remember { mutableStateOf(FavoritesFilterTab.ALL) }

    // Single edit dialog for folder renaming
    var editingFolder by remember { mutableStateOf<DriveFolder?>(null) }
    // Fullscreen image preview/editor
    var selectedFileForPreview by remember { mutableStateOf<DriveFile?>(null) }
    // This holds the downloaded copy chosen for opening. Null means no open dialog.
    var openingOfflineFile by remember { mutableStateOf<OfflineDownloadedFile?>(null) }

    // Any state other than Success, such as loading or error, is treated as an empty list. Until
    // data arrives, the empty message reads as if nothing is starred.
    val allFolders = (foldersState as? UiState.Success<List<DriveFolder>>)?.data ?: emptyList()
    val allFiles = (filesState as? UiState.Success<List<DriveFile>>)?.data ?: emptyList()

    // The filter re-runs only when a different list instance arrives as allFolders.
    val allStarredFolders by remember(allFolders) {
        derivedStateOf { allFolders.filter { it.isStarred } }
    }

    // The filter re-runs only when a different list instance arrives as allFiles.
    val allStarredFiles by remember(allFiles) {
        derivedStateOf { allFiles.filter { it.isStarred } }
    }

    // filtered visible folders list
    val visibleFolders by remember {
        // This remember has no keys, so the filter is built once. It re-runs when selectedTab or
        // searchQuery changes, because both are snapshot state read inside derivedStateOf.
        derivedStateOf {
            // The Images and Files tabs hide folders entirely. Otherwise a folder matches a blank
            // query, or one found in its name or its subjectTag, ignoring case. A whitespace-only
            // query counts as blank.
            if (selectedTab == FavoritesFilterTab.IMAGES || selectedTab == FavoritesFilterTab.DOCS) {
                emptyList()
            } else {
                allStarredFolders.filter { folder ->
                    (searchQuery.isBlank() || folder.name.contains(searchQuery, ignoreCase = true) || folder.subjectTag.contains(searchQuery, ignoreCase = true))
                }
            }
        }
    }

    // filtered visible files list
    val visibleFiles by remember {
        // This is built once, like visibleFolders, and re-runs when selectedTab or searchQuery
        // changes.
        derivedStateOf {
            if (selectedTab == FavoritesFilterTab.FOLDERS) {
                emptyList()
            } else {
                // A file matches a blank query, or one found in its name or noteContent, ignoring
                // case. Folder subjectTag plays no part here.
                allStarredFiles.filter { file ->
                    val matchesQuery = searchQuery.isBlank() ||
                            file.name.contains(searchQuery, ignoreCase = true) ||
                            file.noteContent.contains(searchQuery, ignoreCase = true)
                    val fileType = DriveFileType.fromKey(file.fileType)
                    val matchesTab = when (selectedTab) {
                        FavoritesFilterTab.ALL -> true
                        // This branch is never reached, because the FOLDERS tab already returns an
                        // empty list above. It stays so the when covers every tab.
                        FavoritesFilterTab.FOLDERS -> false
                        FavoritesFilterTab.IMAGES -> fileType == DriveFileType.IMAGE
                        // The Files tab (DOCS) takes every type other than IMAGE, so it and Images
                        // together cover all starred files.
                        FavoritesFilterTab.DOCS -> fileType != DriveFileType.IMAGE
                    }
                    // Both the search and the tab must pass. Folders in the result always come
                    // before files.
                    matchesQuery && matchesTab
                }
            }
        }
    }

    // The whole screen is a handful of items. The grid or list of results lives inside one item,
    // so its cards are not composed lazily. The 100.dp bottom padding leaves room below the last
    // card.
    LazyColumn(
        contentPadding = PaddingValues(bottom = 100.dp),
        modifier = Modifier.fillMaxSize()
    ) {
        item {
            // ── Top Toolbar ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { onBack() }) {
                    // Icons and text here use the theme's undefined token as their tint.
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = tokens.undefined)
                }
                Text(
                    text = "Favorites",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp),
                    color = tokens.undefined,
                    modifier = Modifier.padding(start = 8.dp).weight(1f)
                )
                
                // The icon shows the layout the button switches to: a list icon while in grid
                // mode, and a grid icon otherwise.
                IconButton(onClick = { onToggleGridView() }) {
                    Icon(
                        imageVector = if (isGridView) Icons.Default.ViewList else Icons.Default.GridView,
                        contentDescription = "Toggle View",
                        tint = tokens.undefined
                    )
                }
            }
        }

        item {
            // Details banner
            val totalCategorizedItemsCount = allStarredFolders.size + allStarredFiles.size
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                DashedStatorDivider(color = tokens.surfaceBorder)
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "You have $totalCategorizedItemsCount stars saved here. Tap to rename, quickly move files, or toggle off instantly.",
                    style = MaterialTheme.typography.labelSmall,
                    color = tokens.undefined,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }

        item {
            // ── Filter tabs (All, Folders, Files, Images) and search ──
            val searchPlaceholder = "Search stars..."

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, bottom = 12.dp)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The label "Files" maps to DOCS, the non-image filter. There is no separate
                // all-files tab.
                val tabs = listOf(
                    "All" to FavoritesFilterTab.ALL,
                    "Folders" to FavoritesFilterTab.FOLDERS,
                    "Files" to FavoritesFilterTab.DOCS,
                    "Images" to FavoritesFilterTab.IMAGES
                )

                tabs.forEach { (label, tab) ->
                    val isSelected = selectedTab == tab
                    val backgroundColor = if (isSelected) tokens.primary else tokens.subtleOverlay
                    // Selected chips use white text on the primary colour. The others use the
                    // theme text colour on a subtle overlay.
                    val textColor = if (isSelected) Color.White else tokens.undefined

                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(backgroundColor)
                            .clickable { selectedTab = tab }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelMedium,
                            color = textColor,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // Glass search input
            GlassInput(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = searchPlaceholder,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = tokens.undefined, modifier = Modifier.size(18.dp)) },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }

        item {
            // starred content layout
            val hasAnyMatched = visibleFolders.isNotEmpty() || visibleFiles.isNotEmpty()
            // This shows when the tab and search leave nothing visible. The text tells "nothing
            // starred" (both starred lists empty) apart from "filter hides everything".
            if (!hasAnyMatched) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 64.dp, start = 16.dp, end = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        GlassTile(
                            containerColor = tokens.primary.copy(alpha = 0.12f),
                            contentColor = tokens.primary,
                            modifier = Modifier.size(64.dp),
                            shape = TileShape.ROUNDED_LG
                        ) {
                            Icon(Icons.Default.StarOutline, contentDescription = "No favorites", modifier = Modifier.size(32.dp))
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = if (allStarredFolders.isEmpty() && allStarredFiles.isEmpty())
                                "You haven't starred any folders or files yet."
                            else
                                "No saved items match your filter string.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = tokens.undefined,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                    }
                }
            } else {
                // Grid mode concatenates folders then files and splits them into rows of two. For
                // example, 3 folders and 2 files give rows [F,F], [F,file], [file]. The rows are
                // recomputed only when the visible lists change.
                if (isGridView) {
                    // Grid cards, two per row
                    val chunked = remember(visibleFolders, visibleFiles) {
                        // We display folders and files in a grid view manually
                        (visibleFolders.map { GridItemData.FolderSlot(it) } + visibleFiles.map { GridItemData.FileSlot(it) }).chunked(2)
                    }

                    chunked.forEach { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            for (element in row) {
                                // Equal weights give each card in a row the same width.
                                Box(modifier = Modifier.weight(1f)) {
                                    when (element) {
                                        is GridItemData.FolderSlot -> FolderCardItem(
                                            folder = element.folder,
                                            isGridView = true,
                                            notes = allFiles.filter { it.folderId == element.folder.id },
                                            breadcrumb = listOf(element.folder),
                                            canManage = canManageFolders,
                                            canPinAndDelete = canPinAndDelete,
                                            onClick = { onOpenFolderInDrive(element.folder) },
                                            onToggleStar = { onToggleFolderStar(element.folder) },
                                            onDownloadFolder = { onDownloadFolderOffline(element.folder) },
                                            onDeleteFolder = { onDeleteFolder(element.folder.id) },
                                            onEditFolder = { editingFolder = element.folder },
                                            onLongClick = { editingFolder = element.folder },
                                            onShareFolder = {},
                                            matchesSearch = true,
                                            offlineDownloadedFolder = false
                                        )

                                        is GridItemData.FileSlot -> {
                                            // The offline and downloading lookups try the raw id,
                                            // then the id with "file_" stripped, then the id with
                                            // "folder_" stripped. For "file_42" the keys are
                                            // "file_42", "42", "file_42". removePrefix leaves ids
                                            // without the prefix unchanged.
                                            FileCardItemWithNote(
                                                file = element.file,
                                                notes = allFiles.filter { it.folderId == element.file.folderId },
                                                isGridView = true,
                                                offlineItem = offlineMap[element.file.id]
                                                    ?: offlineMap[element.file.id.removePrefix("file_")]
                                                    ?: offlineMap[element.file.id.removePrefix("folder_")],
                                                isDownloading = element.file.id in downloadingFileIds
                                                    || element.file.id.removePrefix("file_") in downloadingFileIds
                                                    || element.file.id.removePrefix("folder_") in downloadingFileIds,
                                                onClick = { selectedFileForPreview = element.file },
                                                onToggleStar = { onToggleFileStar(element.file) },
                                                onDownload = { onDownloadFileOffline(element.file) },
                                                onOpenFilePreview = {
                                                    selectedFileForPreview = null
                                                    (offlineMap[element.file.id]
                                                        ?: offlineMap[element.file.id.removePrefix("file_")]
                                                        ?: offlineMap[element.file.id.removePrefix("folder_")])
                                                        ?.let { openingOfflineFile = it }
                                                },
                                                onMoveFile = { },
                                                onRenameFile = { _, _ -> },
                                                onDeleteFile = { },
                                                matchesSearch = true
                                            )
                                        }
                                    }
                                }
                            }
                            // Pad row to keep columns of even width
                            if (row.size == 1) {
                                // A row with one card gets an empty weighted box, so the card
                                // takes half the width instead of stretching across the row.
                                Box(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                } else {
                    // Normal Vertical List
                    Column(modifier = Modifier.fillMaxWidth()) {
                        visibleFolders.forEach { fol ->
                            FolderCardItem(
                                folder = fol,
                                isGridView = false,
                                notes = allFiles.filter { it.folderId == fol.id },
                                breadcrumb = listOf(fol),
                                canManage = canManageFolders,
                                canPinAndDelete = canPinAndDelete,
                                onClick = { onOpenFolderInDrive(fol) },
                                onToggleStar = { onToggleFolderStar(fol) },
                                onDownloadFolder = { onDownloadFolderOffline(fol) },
                                onDeleteFolder = { onDeleteFolder(fol.id) },
                                onEditFolder = { editingFolder = fol },
                                onLongClick = { editingFolder = fol },
                                onShareFolder = {},
                                matchesSearch = true,
                                offlineDownloadedFolder = false
                            )
                        }

                        // List mode shows all matching folders first, then all matching files,
                        // each as a full-width card.
                        visibleFiles.forEach { file ->
                            FileCardItemWithNote(
                                file = file,
                                notes = allFiles.filter { it.folderId == file.folderId },
                                isGridView = false,
                                offlineItem = offlineMap[file.id]
                                    ?: offlineMap[file.id.removePrefix("file_")]
                                    ?: offlineMap[file.id.removePrefix("folder_")],
                                isDownloading = file.id in downloadingFileIds
                                    || file.id.removePrefix("file_") in downloadingFileIds
                                    || file.id.removePrefix("folder_") in downloadingFileIds,
                                onClick = { selectedFileForPreview = file },
                                onToggleStar = { onToggleFileStar(file) },
                                onDownload = { onDownloadFileOffline(file) },
                                onOpenFilePreview = {
                                    selectedFileForPreview = null
                                    (offlineMap[file.id]
                                        ?: offlineMap[file.id.removePrefix("file_")]
                                        ?: offlineMap[file.id.removePrefix("folder_")])
                                        ?.let { openingOfflineFile = it }
                                },
                                onMoveFile = { },
                                onRenameFile = { _, _ -> },
                                onDeleteFile = { },
                                matchesSearch = true
                            )
                        }
                    }
                }
            }
        }
    }

    // ── Dialog editing window ──
    val folderToEdit = editingFolder
    // Copying the state into a local val gives a stable non-null value for the dialog and its
    // onConfirm lambda. editingFolder is cleared only through onDismiss.
    if (folderToEdit != null) {
        FolderRenameDialog(
            folder = folderToEdit,
            onDismiss = { editingFolder = null },
            onConfirm = { newName, subject, color ->
                onRenameFolder(folderToEdit.id, newName, subject, color)
            }
        )
    }

    // Image Fullscreen preview
    selectedFileForPreview?.let { file ->
        val offlineItem = offlineMap[file.id]
        // The preview matches offlineMap and downloadingFileIds on the exact file id only, without
        // the prefix fallbacks used by the cards.
        val isDownloading = file.id in downloadingFileIds

        // Use the current version of the file from the full file list
        val latestFile = allFiles.find { it.id == file.id } ?: file

        // latestFile is looked up again in allFiles on each recomposition. That way the star,
        // notes and actions act on the newest copy rather than the one captured when the preview
        // opened. Move, rename and delete reach the caller only from this preview.
        UniversalFilePreviewScreen(
            file = latestFile,
            notes = allFiles.filter { it.folderId == latestFile.folderId },
            downloadedItem = offlineItem,
            isDownloading = isDownloading,
            onClose = { selectedFileForPreview = null },
            onToggleStar = { onToggleFileStar(latestFile) },
            onDownload = { onDownloadFileOffline(latestFile) },
            onOpenExternally = {
                selectedFileForPreview = null
                if (offlineItem != null) {
                    // Closing the preview and setting openingOfflineFile hands off to the
                    // downloaded-file dialog. Without an offline copy the preview just closes.
                    openingOfflineFile = offlineItem
                }
            },
            onMoveFile = { folderId ->
                onMoveFile(latestFile.id, folderId)
            },
            onRenameFile = { newName, note ->
                onRenameFile(latestFile.id, newName, note)
            },
            onDeleteFile = {
                onDeleteFile(latestFile.id)
            }
        )
    }

    // The dialog stays until onDismiss clears openingOfflineFile. It can be set from a card or
    // from the preview.
    openingOfflineFile?.let { offlineItem ->
        OpenDownloadedFileDialog(
            offlineItem = offlineItem,
            onDismiss = { openingOfflineFile = null }
        )
    }
}
