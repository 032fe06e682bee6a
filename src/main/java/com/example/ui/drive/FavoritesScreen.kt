/*
 * Shows the user's starred Drive folders and files as a scrolling favorites screen, narrowed by a
 * search query and a filter tab, with every edit, star, download, move and delete handed back to
 * the caller through callbacks. Two FavoritesScreen composables do this: one takes a UserProfile
 * and a list of offline downloads, the other takes a ready offline map and permission flags. Both
 * follow the same path: Success data from each UiState, then the starred items, then tab and
 * search filtering, then LazyColumn sections. Both keep local dialog state for folder editing,
 * file preview and the offline viewer, each shown while its value is non-null. FavoritesHeader and
 * FavoritesQuickAccessBanner draw the title row and the count banner.
 */
package com.example.ui.drive

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.DriveFile
import com.example.data.model.DriveFileType
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.preferences.OfflineDownloadedFile
import com.example.ui.components.AppIcons
import com.example.ui.components.CircleActionIcon
import com.example.ui.components.DashedDivider
import com.example.ui.components.GlassInput
import com.example.ui.components.GlassPanel
import com.example.ui.components.GlassTile
import com.example.ui.components.TileShape
import com.example.ui.theme.LocalGlassTokens
import com.example.ui.theme.VibrantYellowEnd
import com.example.ui.theme.VibrantYellowStart

/**
 * Variant driven by a UserProfile and a list of offline downloads. It derives permissions and an
 * id-keyed offline map itself. Folders render as FolderRow items; files render as FileGridCard or
 * FileListItem depending on isGridView. A tap on a file opens FilePreviewAndActionsDialog, which
 * forwards its actions to the callbacks with the file's id. isGridView is owned by the caller:
 * this screen only asks to flip it through onToggleGridView.
 */
@Composable
fun FavoritesScreen(
    foldersState: UiState<List<DriveFolder>>,
    filesState: UiState<List<DriveFile>>,
    userProfile: UserProfile? = null,
    offlineFiles: List<OfflineDownloadedFile> = emptyList(),
    downloadingFileIds: Set<String> = emptySet(),
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    onBack: () -> Unit,
    onOpenFolderInDrive: (String) -> Unit,
    onToggleFolderStar: (DriveFolder) -> Unit,
    onDownloadFolderOffline: (DriveFolder) -> Unit,
    onRenameFolder: (String, String, String, GlassColorKey) -> Unit,
    onDeleteFolder: (String) -> Unit,
    onToggleFileStar: (DriveFile) -> Unit,
    onDownloadFileOffline: (DriveFile) -> Unit,
    onMoveFile: (fileId: String, targetFolderId: String) -> Unit,
    onRenameFile: (fileId: String, name: String, noteContent: String) -> Unit,
    onDeleteFile: (String) -> Unit,
    modifier: Modifier = Modifier,
    onOpenExternalUrl: (String) -> Unit = {},
) {
    // Theme tokens come from a composition local, so a different LocalGlassTokens provider above
    // this screen restyles it without any parameter change.
    val tokens = LocalGlassTokens.current
    // Loading and error states both yield an empty list; the content sections below show the
    // spinner or the error instead of the empty shelf.
    val allFolders = (foldersState as? UiState.Success)?.data ?: emptyList()
    val allFiles = (filesState as? UiState.Success)?.data ?: emptyList()
    // remember compares keys with equals, so the map is rebuilt only when the offline list changes
    // in content. associateBy keeps the last entry when two downloads share a fileId.
    val offlineMap = remember(offlineFiles) { offlineFiles.associateBy { it.fileId } }

    // A null profile grants full access.
    val canManageFolders = userProfile?.effectiveCanManageFolders ?: true
    val canUploadFiles = userProfile?.effectiveCanUploadFiles ?: true
    // canPinAndDelete alone feeds the row and card pin flags, while the preview dialog accepts
    // either it or upload permission, as passed below.
    val canPinAndDelete = userProfile?.effectiveCanPinAndDelete ?: true

    // Plain remember keeps this state across recompositions only. Search, tab and open dialogs
    // reset when the screen leaves composition or the activity is recreated.
    var searchQuery by remember { mutableStateOf("") }
    var selectedTab by remember { mutableStateOf(FavoritesFilterTab.ALL) }
    // A non-null value shows FolderEditorDialog above. Only the dialog's onDismiss sets it back to
    // null.
    var editingFolder by remember { mutableStateOf<DriveFolder?>(null) }
    // Holds the file as it was tapped. The preview block looks up the same id in allFiles so the
    // dialog reflects later renames or star changes.
    var selectedFileForPreview by remember { mutableStateOf<DriveFile?>(null) }
    // A non-null value shows OfflineViewerDialog. The preview dialog's onOpenOffline is the only
    // place that sets it here.
    var openingOfflineFile by remember { mutableStateOf<OfflineDownloadedFile?>(null) }

    // While this screen is composed, the system back gesture calls onBack instead of the default
    // back handling.
    BackHandler { onBack() }

    // Edit Folder Dialog
    editingFolder?.let { folder ->
        FolderEditorDialog(
            folder = folder,
            onDismiss = { editingFolder = null },
            onConfirm = { name, subjectTag, colorKey ->
                onRenameFolder(folder.id, name, subjectTag, colorKey)
            }
        )
    }

    // Offline Viewer Dialog
    openingOfflineFile?.let { offFile ->
        OfflineViewerDialog(
            offlineFile = offFile,
            onClose = { openingOfflineFile = null }
        )
    }

    // In-app Preview / admin actions for a selected favorite file
    selectedFileForPreview?.let { previewFile ->
        val currentFile = allFiles.find { it.id == previewFile.id } ?: previewFile
        // The offline match uses the exact file id, so isOffline and onOpenOffline agree on the
        // same entry.
        val matchedOffline = offlineMap[currentFile.id]
        // canPinOrUpload is true when either permission holds. For example, a profile that can pin
        // but not upload still gets true here, while canUpload stays false.
        FilePreviewAndActionsDialog(
            file = currentFile,
            allFolders = allFolders,
            canUpload = canUploadFiles,
            canPinOrUpload = canUploadFiles || canPinAndDelete,
            isOffline = matchedOffline != null,
            isDownloading = currentFile.id in downloadingFileIds,
            onDismiss = { selectedFileForPreview = null },
            onToggleStar = { onToggleFileStar(currentFile) },
            onDownloadOffline = { onDownloadFileOffline(currentFile) },
            onOpenOffline = {
                if (matchedOffline != null) {
                    // The viewer is set before the preview is cleared. When no offline copy
                    // exists, the tap only closes the preview.
                    openingOfflineFile = matchedOffline
                }
                selectedFileForPreview = null
            },
            onMoveFile = { targetFolderId -> onMoveFile(currentFile.id, targetFolderId) },
            onRenameFile = { name, noteContent -> onRenameFile(currentFile.id, name, noteContent) },
            onDeleteFile = { onDeleteFile(currentFile.id) },
            onOpenExternalUrl = onOpenExternalUrl
        )
    }

    // derivedStateOf caches the filtered lists; they are recomputed only when their keys change.
    val allStarredFolders = remember(allFolders) {
        // The remember key is the whole folder list, so a new Success list with changed content
        // creates a fresh derived state. An unchanged list reuses the cached starred subset.
        derivedStateOf { allFolders.filter { it.isStarred } }
    }
    val allStarredFiles = remember(allFiles) {
        // For example, 6 files with 2 starred give a two-item list, and the header below counts
        // those 2 whatever the tab or search.
        derivedStateOf { allFiles.filter { it.isStarred } }
    }
    // Keys include the current starred list, query and tab, so any change rebuilds this
    // derivation. The result is read once per composition of the LazyColumn content.
    val visibleFolders = remember(allStarredFolders.value, searchQuery, selectedTab) {
        derivedStateOf {
            // The Images and Files tabs hide all folders. ALL and FOLDERS keep them.
            if (selectedTab == FavoritesFilterTab.IMAGES || selectedTab == FavoritesFilterTab.DOCS) {
                // With the IMAGES or DOCS tab selected, no folder section is emitted at all, even
                // if folders match the search.
                emptyList()
            } else {
                // The match is a case-insensitive substring test on name or subject tag. A query
                // "bio" keeps a folder named "Biology" and also one tagged "Bio 2". An empty query
                // keeps every starred folder.
                allStarredFolders.value.filter { folder ->
                    searchQuery.isEmpty() || folder.name.contains(searchQuery, ignoreCase = true) ||
                        folder.subjectTag.contains(searchQuery, ignoreCase = true)
                }
            }
        }
    }
    // Same keying as visibleFolders, so tab or query changes rebuild the file filter.
    val visibleFiles = remember(allStarredFiles.value, searchQuery, selectedTab) {
        derivedStateOf {
            // With the FOLDERS tab selected, only folders remain and the file section disappears.
            if (selectedTab == FavoritesFilterTab.FOLDERS) {
                emptyList()
            } else {
                // The two tab tests combine: ALL lets every type through, IMAGES keeps only IMAGE
                // types and DOCS keeps the rest. The search then matches name or note text
                // case-insensitively. For example, under DOCS with query "exam", an image named
                // "exam.png" is dropped, while a document whose note mentions "Exam" is kept.
                allStarredFiles.value.filter { file ->
                    // Images keeps only pictures and Files (DOCS) every other type.
                    val isImage = DriveFileType.fromKey(file.fileType) == DriveFileType.IMAGE
                    (selectedTab != FavoritesFilterTab.IMAGES || isImage) && (selectedTab != FavoritesFilterTab.DOCS || !isImage) && (
                    searchQuery.isEmpty() ||
                        file.name.contains(searchQuery, ignoreCase = true) ||
                        file.noteContent.contains(searchQuery, ignoreCase = true))
                }
            }
        }
    }

    // testTag "favorites_screen" lets UI tests find the list. The caller's modifier comes first in
    // the chain, so its settings apply before fillMaxSize.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("favorites_screen"),
        contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // totalStars adds all starred folders and files, not the filtered ones. For example, 3
        // folders plus 5 files show 8 even while a search hides most of them.
        item {
            FavoritesHeader(
                totalStars = allStarredFolders.value.size + allStarredFiles.value.size,
                isGridView = isGridView,
                onToggleGridView = onToggleGridView,
                onBack = onBack
            )
        }

        // The State objects are passed instead of their values, so the banner reads .value itself
        // and recomposes on its own when the starred lists change.
        item {
            FavoritesQuickAccessBanner(allStarredFolders = allStarredFolders, allStarredFiles = allStarredFiles)
        }

        // One panel holds the search field, the filter chips and the two view-mode buttons.
        item {
            GlassPanel(
                modifier = Modifier.fillMaxWidth(),
                accentColor = tokens.accentPrimary
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // Search row
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        placeholder = { Text("Search starred favorites...") },
                        leadingIcon = { Icon(AppIcons.Search, contentDescription = null, tint = tokens.textSecondary) },
                        trailingIcon = {
                            if (searchQuery.isNotEmpty()) {
                                // The clear button appears only while the query is non-empty.
                                // Tapping it empties the query, which restores the unfiltered
                                // starred lists.
                                IconButton(onClick = { searchQuery = "" }) {
                                    Icon(AppIcons.Close, contentDescription = "Clear", tint = tokens.textSecondary)
                                }
                            }
                        },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                            .testTag("favorites_search_input")
                    )
                    
                    Spacer(Modifier.height(12.dp))
                    
                    // Filter tabs
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the chips all width left over after the view-mode
                        // buttons, so the buttons stay at the right edge.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // One chip per enum entry, in declaration order. The test tag uses the
                            // lowercased entry name, for example "favorites_chip_images" for
                            // IMAGES.
                            FavoritesFilterTab.entries.forEach { tab ->
                                FilterChip(
                                    selected = selectedTab == tab,
                                    onClick = { selectedTab = tab },
                                    label = { Text(tab.label) },
                                    modifier = Modifier.testTag("favorites_chip_${tab.name.lowercase()}")
                                )
                            }
                        }
                        
                        // View toggles
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The grid button calls onToggleGridView only when list mode is
                            // active, so tapping the active mode does nothing. The filled
                            // background and accent tint mark the current mode.
                            IconButton(
                                onClick = { if (!isGridView) onToggleGridView() },
                                modifier = Modifier
                                    .size(36.dp)
                                    .background(if (isGridView) tokens.glassFill else Color.Transparent, RoundedCornerShape(10.dp))
                            ) {
                                Icon(
                                    AppIcons.Dashboard,
                                    contentDescription = "Grid View",
                                    tint = if (isGridView) tokens.accentPrimary else tokens.textSecondary,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                            // Mirror of the grid button: it toggles only from grid mode, so the
                            // two buttons act as a two-way selector over a single flip callback.
                            IconButton(
                                onClick = { if (isGridView) onToggleGridView() },
                                modifier = Modifier
                                    .size(36.dp)
                                    .background(if (!isGridView) tokens.glassFill else Color.Transparent, RoundedCornerShape(10.dp))
                            ) {
                                Icon(
                                    AppIcons.Menu,
                                    contentDescription = "List View",
                                    tint = if (!isGridView) tokens.accentPrimary else tokens.textSecondary,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        }
                    }
                }
            }
        }

        // Content Sections
        when {
            // The first matching branch wins. Loading in either state shows the spinner, even if
            // the other state is an error. For example, folders in Error with files still Loading
            // shows the spinner.
            foldersState is UiState.Loading || filesState is UiState.Loading -> {
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
            }
            // A folders error is shown ahead of a files error, so when both fail only the folders
            // message appears.
            foldersState is UiState.Error -> item { Text(foldersState.message, color = MaterialTheme.colorScheme.error) }
            filesState is UiState.Error -> item { Text(filesState.message, color = MaterialTheme.colorScheme.error) }
            else -> {}
        }

        // Reading the derived values here subscribes the list content, so typing or switching tabs
        // rebuilds the sections below.
        val currentVisibleFolders = visibleFolders.value
        val currentVisibleFiles = visibleFiles.value
        // These flags decide both the empty shelf and which sections get a header.
        val hasFolders = currentVisibleFolders.isNotEmpty()
        val hasFiles = currentVisibleFiles.isNotEmpty()

        // The empty state is shown only when both lists have loaded and neither folders nor files
        // are visible.
        if (!hasFolders && !hasFiles && foldersState is UiState.Success && filesState is UiState.Success) {
            // With both states loaded and nothing visible after filtering, this panel replaces the
            // sections. It appears both for no starred items and for a search that matches none.
            // Its button resets the tab to ALL before calling onBack.
            item {
                GlassPanel(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    accentColor = tokens.accentPrimary
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                        content = {
                            Box(
                                modifier = Modifier
                                    .size(82.dp)
                                    .clip(RoundedCornerShape(26.dp))
                                    .background(
                                        brush = Brush.linearGradient(
                                            colors = listOf(tokens.accentAmberSoft, tokens.accentSecondarySoft),
                                            start = Offset(0f, 0f),
                                            end = Offset(300f, 300f)
                                        )
                                    )
                                    .border(
                                        width = 1.dp,
                                        brush = Brush.linearGradient(
                                            colors = listOf(tokens.accentAmber.copy(alpha = 0.45f), tokens.accentSecondary.copy(alpha = 0.3f))
                                        ),
                                        shape = RoundedCornerShape(26.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = AppIcons.Star,
                                    contentDescription = null,
                                    tint = tokens.accentAmber,
                                    modifier = Modifier.size(30.dp)
                                )
                            }
                            Spacer(modifier = Modifier.height(18.dp))
                            Text(
                                text = "Your favorites shelf is empty",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = tokens.textPrimary,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "Tap the star badge on folders or files in your Drive vault to instantly pin them here for dynamic retrieval.",
                                style = MaterialTheme.typography.bodySmall,
                                color = tokens.textSecondary,
                                textAlign = TextAlign.Center,
                                lineHeight = 18.sp
                            )
                            Spacer(modifier = Modifier.height(22.dp))
                            Button(
                                onClick = { selectedTab = FavoritesFilterTab.ALL; onBack() },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = tokens.glassStrong,
                                    contentColor = tokens.textPrimary
                                ),
                                shape = RoundedCornerShape(20.dp),
                                border = BorderStroke(1.dp, tokens.borderSoft)
                            ) {
                                // The button shows a leading icon, an 8dp gap, then the label, all
                                // inside the button's own content row.
                                Icon(AppIcons.Dashboard, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Browse Dashboard")
                            }
                        }
                    )
                }
            }
        } else {
            // Pinned folders section
            if (hasFolders) {
                // The header count is the filtered folder count. For example, 4 starred folders
                // with 1 matching the search show 1 here.
                item {
                    DriveSectionHeader(
                        title = "Pinned Folders",
                        count = currentVisibleFolders.size
                    )
                }

                // Items are keyed by folder id, so LazyColumn keeps scroll position and state per
                // folder; duplicate ids in one list make it throw. Without manage permission,
                // onEdit and onDelete are passed as null.
                items(currentVisibleFolders, key = { it.id }) { folder ->
                    FolderRow(
                        folder = folder,
                        itemCount = folderItemCount(folder, allFolders, allFiles),
                        onOpenInDrive = { onOpenFolderInDrive(folder.id) },
                        onToggleStar = { onToggleFolderStar(folder) },
                        onEdit = if (canManageFolders) { { editingFolder = folder } } else null,
                        onDelete = if (canManageFolders) { { onDeleteFolder(folder.id) } } else null,
                        canPinAndDelete = canPinAndDelete,
                        onDownloadOffline = { onDownloadFolderOffline(folder) }
                    )
                }
            }

            // Pinned files section
            if (hasFiles) {
                // The file header is separate from the folder header, so under ALL both sections
                // can appear one after the other.
                item {
                    DriveSectionHeader(
                        title = "Pinned Files",
                        count = currentVisibleFiles.size,
                        modifier = Modifier.padding(vertical = 2.dp)
                    )
                }

                // toList gives a List that chunked and items can take directly.
                val itemsList = currentVisibleFiles.toList()
                // The grid is built by hand from two-file rows inside a LazyColumn, not with a
                // lazy grid.
                if (isGridView) {
                    // chunked(2) splits 5 files into [f1,f2], [f3,f4], [f5]. Each file sits in
                    // exactly one chunk, so keying a row by its first file's id stays unique when
                    // file ids are unique.
                    items(itemsList.chunked(2), key = { it.first().id }) { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Each card sits in a weight(1f) box, so two cards share the row width
                            // equally after the 12dp gap.
                            rowItems.forEach { file ->
                                Box(modifier = Modifier.weight(1f)) {
                                    // Tapping a card stores that file for the preview dialog. Star
                                    // and download go straight to the caller's callbacks.
                                    FileGridCard(
                                        file = file,
                                        offlineFile = offlineMap[file.id],
                                        isDownloading = file.id in downloadingFileIds,
                                        onPreview = { selectedFileForPreview = file },
                                        onToggleStar = { onToggleFileStar(file) },
                                        onDownloadOffline = { onDownloadFileOffline(file) },
                                        canPin = canPinAndDelete
                                    )
                                }
                            }
                            // An odd last file gets a weighted spacer beside it, so it keeps half
                            // the row width instead of stretching across the whole row.
                            if (rowItems.size == 1) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                } else {
                    // List mode emits one lazy item per file, keyed by id like the folder items.
                    items(itemsList, key = { it.id }) { file ->
                        FileListItem(
                            file = file,
                            offlineFile = offlineMap[file.id],
                            isDownloading = file.id in downloadingFileIds,
                            onPreview = { selectedFileForPreview = file },
                            onToggleStar = { onToggleFileStar(file) },
                            onDownloadOffline = { onDownloadFileOffline(file) },
                            canPin = canPinAndDelete
                        )
                    }
                }
            }
        }
    }
}

/**
 * Variant that receives the offline map and permission flags ready-made. Its file callbacks
 * default to no-ops, and onOpenFolderInDrive receives the whole DriveFolder rather than its id. It
 * draws its own toolbar, chips and search field. Folders and files share a single lazy item that
 * renders FolderCardItem and FileCardItemWithNote. No BackHandler is installed, so system back is
 * left to the caller.
 */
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
    onRenameFile: (fileId: String, newName: String, noteContent: String) -> Unit = { _, _, _ -> },
    onDeleteFile: (String) -> Unit = {}
) {
    // Tokens are read here once and captured by the toolbar, chips, empty state and cards below.
    val tokens = LocalGlassTokens.current
    // These two states feed the derived filters below. Changing either reruns them.
    var searchQuery by remember { mutableStateOf("") }
    var selectedTab by remember { mutableStateOf(FavoritesFilterTab.ALL) }

    // Single edit dialog for folder renaming
    var editingFolder by remember { mutableStateOf<DriveFolder?>(null) }
    // Fullscreen image preview/editor
    var selectedFileForPreview by remember { mutableStateOf<DriveFile?>(null) }
    // Set only from a card's onOpenFilePreview or the preview dialog's onOpenOffline. The viewer's
    // onClose resets it.
    var openingOfflineFile by remember { mutableStateOf<OfflineDownloadedFile?>(null) }

    // Loading and Error both give an empty list here. This variant draws no spinner or error text,
    // so the empty message below appears until data arrives.
    val allFolders = (foldersState as? UiState.Success<List<DriveFolder>>)?.data ?: emptyList()
    val allFiles = (filesState as? UiState.Success<List<DriveFile>>)?.data ?: emptyList()

    // Delegated with by, so later code reads the list directly rather than through .value.
    val allStarredFolders by remember(allFolders) {
        derivedStateOf { allFolders.filter { it.isStarred } }
    }

    // Like the folders, this cache is rebuilt whenever the file list changes in content.
    val allStarredFiles by remember(allFiles) {
        derivedStateOf { allFiles.filter { it.isStarred } }
    }

    // filtered visible folders list
    val visibleFolders by remember {
        // derivedStateOf reruns when the snapshot states it reads change, here the tab, the query
        // and the starred list. Unlike the other variant, isBlank treats a query of only spaces as
        // no filter. So "  " keeps every folder here, where isEmpty there would look for two
        // spaces.
        derivedStateOf {
            if (selectedTab == FavoritesFilterTab.IMAGES || selectedTab == FavoritesFilterTab.DOCS) {
                emptyList()
            } else {
                // A folder is kept when its name or subject tag contains the query, ignoring case.
                allStarredFolders.filter { folder ->
                    (searchQuery.isBlank() || folder.name.contains(searchQuery, ignoreCase = true) || folder.subjectTag.contains(searchQuery, ignoreCase = true))
                }
            }
        }
    }

    // filtered visible files list
    val visibleFiles by remember {
        // Same reactivity as the folder filter. Any change to tab, query or starred files reruns
        // it.
        derivedStateOf {
            if (selectedTab == FavoritesFilterTab.FOLDERS) {
                emptyList()
            } else {
                // Each starred file must pass both the query test and the tab test.
                allStarredFiles.filter { file ->
                    val matchesQuery = searchQuery.isBlank() ||
                            file.name.contains(searchQuery, ignoreCase = true) ||
                            file.noteContent.contains(searchQuery, ignoreCase = true)
                    // The file's type key is mapped through DriveFileType.fromKey. Only an exact
                    // IMAGE result counts as an image below.
                    val fileType = DriveFileType.fromKey(file.fileType)
                    // The when covers all four tab entries, so it needs no else branch. For
                    // example, an IMAGE file passes under ALL and IMAGES but fails under DOCS.
                    val matchesTab = when (selectedTab) {
                        FavoritesFilterTab.ALL -> true
                        FavoritesFilterTab.FOLDERS -> false
                        FavoritesFilterTab.IMAGES -> fileType == DriveFileType.IMAGE
                        FavoritesFilterTab.DOCS -> fileType != DriveFileType.IMAGE
                    }
                    // Both tests must hold. A file named "notes" that is not an image shows under
                    // DOCS with query "not" but not under IMAGES.
                    matchesQuery && matchesTab
                }
            }
        }
    }

    // The 100dp bottom padding lets the last row scroll clear of anything drawn over the bottom of
    // the screen.
    LazyColumn(
        contentPadding = PaddingValues(bottom = 100.dp),
        modifier = Modifier.fillMaxSize()
    ) {
        // The toolbar scrolls away with the list because it is the first lazy item, not a fixed
        // bar.
        item {
            // ── Top Toolbar ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back arrow calls onBack directly. It is the only back handling this variant
                // wires itself.
                IconButton(onClick = { onBack() }) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = tokens.textPrimary)
                }
                Text(
                    text = "Favorites",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp),
                    color = tokens.textPrimary,
                    modifier = Modifier.padding(start = 8.dp).weight(1f)
                )
                
                // The icon shows the mode a tap will switch to: the list icon while in grid mode,
                // the grid icon while in list mode.
                IconButton(onClick = { onToggleGridView() }) {
                    Icon(
                        imageVector = if (isGridView) Icons.Default.ViewList else Icons.Default.GridView,
                        contentDescription = "Toggle View",
                        tint = tokens.textPrimary
                    )
                }
            }
        }

        // The sentence counts every starred folder and file regardless of tab or search. For
        // example, 2 folders and 3 files give "You have 5 stars saved here."
        item {
            // Details banner
            val totalCategorizedItemsCount = allStarredFolders.size + allStarredFiles.size
            // Horizontal padding here lines up the divider and text with the toolbar above.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                // A dashed divider separates the toolbar from the hint text.
                DashedDivider(color = tokens.surfaceBorder)
                Spacer(modifier = Modifier.height(8.dp))
                // The count is interpolated into the string as a bare number, so 1 also reads "1
                // stars".
                Text(
                    text = "You have $totalCategorizedItemsCount stars saved here. Tap to rename, quickly move files, or toggle off instantly.",
                    style = MaterialTheme.typography.labelSmall,
                    color = tokens.textSecondary,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }

        // Chips and the search field share one lazy item, so they scroll together.
        item {
            // ── Filter tabs (All, Folders, Files, Images) and search ──
            val searchPlaceholder = "Search stars..."

            // horizontalScroll lets the four chips extend past a narrow screen instead of being
            // squeezed. The row has only a start padding, so chips can scroll to the edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, bottom = 12.dp)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The label "Files" selects DOCS, meaning every starred file that is not an image.
                // The order here fixes the on-screen chip order.
                val tabs = listOf(
                    "All" to FavoritesFilterTab.ALL,
                    "Folders" to FavoritesFilterTab.FOLDERS,
                    "Files" to FavoritesFilterTab.DOCS,
                    "Images" to FavoritesFilterTab.IMAGES
                )

                // The selected chip uses the primary color with white text. The others use the
                // subtle overlay with primary text.
                tabs.forEach { (label, tab) ->
                    val isSelected = selectedTab == tab
                    val backgroundColor = if (isSelected) tokens.primary else tokens.subtleOverlay
                    val textColor = if (isSelected) Color.White else tokens.textPrimary

                    // clip comes before background and clickable, so both the fill and the touch
                    // ripple follow the pill shape. Padding comes after clickable, so the whole
                    // padded pill responds to taps.
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(backgroundColor)
                            .clickable { selectedTab = tab }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label color follows selection, keeping white text on the primary
                        // fill.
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
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = tokens.textSecondary, modifier = Modifier.size(18.dp)) },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }

        // All matched folders and files are drawn inside this single lazy item. They are composed
        // together rather than lazily one by one.
        item {
            // starred content layout
            val hasAnyMatched = visibleFolders.isNotEmpty() || visibleFiles.isNotEmpty()
            // With nothing matched, the message depends on the unfiltered lists. No starred items
            // at all gives the "haven't starred" text; starred items hidden by the filter give the
            // "match your filter" text.
            if (!hasAnyMatched) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 64.dp, start = 16.dp, end = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Icon tile and message stack centered under a 64dp top gap.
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
                        // Both message strings read the unfiltered starred lists, so the choice
                        // does not depend on the current tab.
                        Text(
                            text = if (allStarredFolders.isEmpty() && allStarredFiles.isEmpty())
                                "You haven't starred any folders or files yet."
                            else
                                "No saved items match your filter string.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = tokens.textSecondary,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                    }
                }
            } else {
                // The grid mixes folders and files in one sequence, folders first, then cuts it
                // into rows of two.
                if (isGridView) {
                    // Grid cards, two per row
                    val chunked = remember(visibleFolders, visibleFiles) {
                        // We display folders and files in a grid view manually
                        (visibleFolders.map { GridItemData.FolderSlot(it) } + visibleFiles.map { GridItemData.FileSlot(it) }).chunked(2)
                    }

                    // For example, 3 folders and 2 files give [F1,F2], [F3,f1], [f2], so one row
                    // can hold a folder beside a file.
                    chunked.forEach { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Each slot gets an equal weighted box, so a folder card and a file
                            // card share the row width evenly.
                            for (element in row) {
                                Box(modifier = Modifier.weight(1f)) {
                                    // The sealed slot type picks the card. FolderSlot draws
                                    // FolderCardItem with the files whose folderId equals the
                                    // folder id.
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
                                            // The offline entry is looked up by the full id, then
                                            // by the id with "file_" stripped, then with "folder_"
                                            // stripped; removePrefix leaves ids without that
                                            // prefix unchanged. For example, "file_abc" tries
                                            // "file_abc" and then "abc". isDownloading applies the
                                            // same three lookups to downloadingFileIds.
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
                                // An empty weighted box pads a one-item last row, so the lone card
                                // keeps half the width.
                                Box(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                } else {
                    // Normal Vertical List
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // List mode also draws folders before files, each as a full-width card in
                        // list layout.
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

                        // Files use the same prefix fallbacks for the offline entry and
                        // downloading flag as in grid mode. Their move, rename and delete
                        // callbacks are empty lambdas.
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
    // Copying editingFolder into a local lets the onConfirm lambda use a smart-cast non-null
    // folder whose id cannot change underneath it.
    if (folderToEdit != null) {
        // The dialog is composed after the LazyColumn. onConfirm passes the folder's id with the
        // new name, subject and color to onRenameFolder.
        FolderEditorDialog(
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
        // The preview looks up offline and downloading status by exact id only, without the prefix
        // fallbacks the cards use.
        val isDownloading = file.id in downloadingFileIds

        // Use the current version of the file from the full file list
        val latestFile = allFiles.find { it.id == file.id } ?: file

        // Here canUpload is taken from canManageFolders, and canPinOrUpload is true when either
        // flag is set. Move, rename and delete forward latestFile's id to the caller.
        FilePreviewAndActionsDialog(
            file = latestFile,
            allFolders = allFolders,
            canUpload = canManageFolders,
            canPinOrUpload = canManageFolders || canPinAndDelete,
            isOffline = offlineItem != null,
            isDownloading = isDownloading,
            onDismiss = { selectedFileForPreview = null },
            onToggleStar = { onToggleFileStar(latestFile) },
            onDownloadOffline = { onDownloadFileOffline(latestFile) },
            onOpenOffline = {
                selectedFileForPreview = null
                if (offlineItem != null) {
                    // Unlike the other variant, the preview is cleared first, then the viewer
                    // opens only when an offline copy was found.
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

    // The viewer stays up until its onClose sets openingOfflineFile back to null.
    openingOfflineFile?.let { offlineItem ->
        OfflineViewerDialog(
            offlineFile = offlineItem,
            onClose = { openingOfflineFile = null }
        )
    }
}

/**
 * Title row of the UserProfile-driven screen: a back button, a two-line title with the star count,
 * and a view-mode toggle. The back and toggle buttons carry test tags for UI tests.
 */
@Composable
private fun FavoritesHeader(
    totalStars: Int,
    isGridView: Boolean,
    onToggleGridView: () -> Unit,
    onBack: () -> Unit
) {
    // Only the text colors come from the theme tokens. The icon buttons style themselves.
    val tokens = LocalGlassTokens.current
    // The 12dp spacing separates the two circle buttons from the weighted title column between
    // them.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back button
        CircleActionIcon(
            icon = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "رجوع",
            onClick = onBack,
            testTag = "favorites_back_button"
        )

        // Title
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title uses headlineSmall in bold. The count line below shares its start
            // alignment.
            Text(
                text = "المفضلة",
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Bold
                ),
                color = tokens.textPrimary
            )
            // The starred folders and files together go into one fixed label, e.g. 8 gives "8
            // عناصر مميزة". The words stay the same for any count, including 0 or 1.
            Text(
                text = "$totalStars عناصر مميزة",
                style = MaterialTheme.typography.bodySmall,
                color = tokens.textSecondary
            )
        }

        // View mode toggle
        CircleActionIcon(
            icon = if (isGridView) Icons.AutoMirrored.Rounded.ViewList else Icons.Rounded.GridView,
            contentDescription = "تبديل العرض",
            onClick = onToggleGridView,
            testTag = "favorites_toggle_view_button"
        )
    }
}

/**
 * Header card shown as the first item of the favorites list: a gradient banner with a
 * quick-access title, a count of starred items, a hint line and a star badge.
 */
@Composable
private fun LazyItemScope.FavoritesQuickAccessBanner(allStarredFolders: State<List<DriveFolder>>, allStarredFiles: State<List<DriveFile>>) {
    // clip runs before background, so the gradient is cut to the 28dp rounded shape. Padding comes
    // last, so it insets the content without shrinking the gradient.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(Brush.linearGradient(listOf(VibrantYellowStart, VibrantYellowEnd))).padding(20.dp)) {
        // SpaceBetween with a weighted text column keeps the star badge at the far end of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The text column stacks the label, the count and the hint with 4dp gaps.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("الوصول السريع لعناصرك المهمة", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold), color = Color(0xFF141418).copy(alpha = 0.78f))
                // The count reads both State values here, so this line updates whenever either
                // starred list changes. It adds folders and files, like the header's total.
                Text("${allStarredFolders.value.size + allStarredFiles.value.size} عناصر مميزة", style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold), color = Color(0xFF141418))
                Text("اضغط على أي مجلد لفتحه مباشرة أو على أي ملف لمعاينته وتنزيله", style = MaterialTheme.typography.bodySmall, color = Color(0xFF141418).copy(alpha = 0.76f))
            }
            // A fixed-size dark circular badge holds the star icon tinted with the banner's start
            // color.
            Box(Modifier.size(52.dp).clip(CircleShape).background(Color(0xFF141418)), contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Star, null, Modifier.size(28.dp), tint = VibrantYellowStart) }
        }
    }
}

