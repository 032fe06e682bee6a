package com.example.ui.drive

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.preferences.OfflineDownloadedFile
import com.example.ui.theme.LocalGlassTokens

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
    onRenameFile: (fileId: String, name: String, description: String) -> Unit,
    onDeleteFile: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalGlassTokens.current
    // Loading and error states both yield an empty list, so the screen treats them like having no
    // items.
    val allFolders = (foldersState as? UiState.Success)?.data ?: emptyList()
    val allFiles = (filesState as? UiState.Success)?.data ?: emptyList()
    // Keyed by fileId. If two offline entries share an id, associateBy keeps the last one.
    val offlineMap = remember(offlineFiles) { offlineFiles.associateBy { it.fileId } }

    // A null profile grants full access.
    val canManageFolders = userProfile?.effectiveCanManageFolders ?: true
    val canUploadFiles = userProfile?.effectiveCanUploadFiles ?: true
    val canPinAndDelete = userProfile?.effectiveCanPinAndDelete ?: true

    var searchQuery by remember { mutableStateOf("") }
    var selectedTab by remember { mutableStateOf(FavoritesFilterTab.ALL) }
    var editingFolder by remember { mutableStateOf<DriveFolder?>(null) }
    var selectedFileForPreview by remember { mutableStateOf<DriveFile?>(null) }
    var openingOfflineFile by remember { mutableStateOf<OfflineDownloadedFile?>(null) }

    // While this screen is composed, system back goes to onBack.
    BackHandler { onBack() }

    // Edit Folder Dialog
    editingFolder?.let { folder ->
        FolderEditorDialog(
            folder = folder,
            onDismiss = { editingFolder = null },
            onConfirm = { name, parentId, colorKey ->
                onRenameFolder(folder.id, name, parentId, colorKey)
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
        val matchedOffline = offlineMap[currentFile.id]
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
                    // Only opens the viewer when a local copy exists. The preview dialog closes in
                    // either case.
                    openingOfflineFile = matchedOffline
                }
                selectedFileForPreview = null
            },
            onMoveFile = { targetFolderId -> onMoveFile(currentFile.id, targetFolderId) },
            onRenameFile = { name, description -> onRenameFile(currentFile.id, name, description) },
            onDeleteFile = { onDeleteFile(currentFile.id) }
        )
    }

    // derivedStateOf caches the filtered lists; they are recomputed only when their keys change.
    val allStarredFolders = remember(allFolders) {
        derivedStateOf { allFolders.filter { it.isStarred } }
    }
    val allStarredFiles = remember(allFiles) {
        derivedStateOf { allFiles.filter { it.isStarred } }
    }
    // The query and tab are read inside the block and are also remember keys, so any change to
    // them rebuilds the derived state. An empty query matches every starred folder.
    val visibleFolders = remember(allStarredFolders.value, searchQuery, selectedTab) {
        derivedStateOf {
            // The FILES tab hides all folders. ALL and FOLDERS keep them.
            if (selectedTab == FavoritesFilterTab.FILES) {
                emptyList()
            } else {
                allStarredFolders.value.filter { folder ->
                    searchQuery.isEmpty() || folder.name.contains(searchQuery, ignoreCase = true)
                }
            }
        }
    }
    val visibleFiles = remember(allStarredFiles.value, searchQuery, selectedTab) {
        derivedStateOf {
            // The FOLDERS tab hides all files.
            if (selectedTab == FavoritesFilterTab.FOLDERS) {
                emptyList()
            } else {
                allStarredFiles.value.filter { file ->
                    searchQuery.isEmpty() ||
                        file.name.contains(searchQuery, ignoreCase = true) ||
                        file.description.contains(searchQuery, ignoreCase = true)
                }
            }
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("favorites_screen"),
        contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            FavoritesHeader(
                totalStars = allStarredFolders.value.size + allStarredFiles.value.size,
                isGridView = isGridView,
                onToggleGridView = onToggleGridView,
                onBack = onBack
            )
        }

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
                                // Clearing the query makes every starred item match again.
                                IconButton(onClick = { searchQuery = "" }) {
                                    Icon(AppIcons.Close, contentDescription = "Clear", tint = tokens.textSecondary)
                                }
                            }
                        },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    
                    Spacer(Modifier.height(12.dp))
                    
                    // Filter tabs
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Chip order follows the declaration order of the enum entries.
                            FavoritesFilterTab.entries.forEach { tab ->
                                FilterChip(
                                    selected = selectedTab == tab,
                                    onClick = { selectedTab = tab },
                                    label = { Text(tab.title) }
                                )
                            }
                        }
                        
                        // View toggles
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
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
        when (foldersState) {
            is UiState.Loading -> {
                // The spinner depends only on the folder state. The empty-state panel below can
                // still appear alongside it.
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
            }
            else -> {}
        }

        // Each value is read once so the emptiness checks and the item lists below come from the
        // same snapshot.
        val currentVisibleFolders = visibleFolders.value
        val currentVisibleFiles = visibleFiles.value
        val hasFolders = currentVisibleFolders.isNotEmpty()
        val hasFiles = currentVisibleFiles.isNotEmpty()

        // The empty state is shown only when neither folders nor files are visible.
        if (!hasFolders && !hasFiles) {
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
                                onClick = { selectedTab = FavoritesFilterTab.ALL },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = tokens.glassStrong,
                                    contentColor = tokens.textPrimary
                                ),
                                shape = RoundedCornerShape(20.dp),
                                border = BorderStroke(1.dp, tokens.borderSoft)
                            ) {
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
                item {
                    DriveSectionHeader(
                        title = "Pinned Folders",
                        count = currentVisibleFolders.size
                    )
                }

                // Keys must be unique across the whole LazyColumn. Folder ids here and file ids
                // below share one key space.
                items(currentVisibleFolders, key = { it.id }) { folder ->
                    FolderRow(
                        folder = folder,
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
                item {
                    DriveSectionHeader(
                        title = "Pinned Files",
                        count = currentVisibleFiles.size,
                        modifier = Modifier.padding(vertical = 2.dp)
                    )
                }

                val itemsList = currentVisibleFiles.toList()
                if (isGridView) {
                    // Grid mode packs files two per row, keyed by the first file's id, which is
                    // unique as long as file ids are. Example: five files give rows [f1,f2],
                    // [f3,f4], [f5]. Unstarring f1 shifts every pair, so each row's key changes.
                    items(itemsList.chunked(2), key = { it.first().id }) { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            rowItems.forEach { file ->
                                Box(modifier = Modifier.weight(1f)) {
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
                            // A lone card in the last row gets an equal-weight spacer beside it,
                            // so it keeps half the width instead of stretching across the row.
                            if (rowItems.size == 1) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                } else {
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
