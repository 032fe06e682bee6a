package com.example.ui.drive

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.DriveFile
import com.example.data.model.DriveFileType
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.preferences.OfflineDownloadedFile
import com.example.ui.components.CircleActionIcon
import com.example.ui.theme.LocalGlassTokens
import com.example.ui.theme.VibrantYellowEnd
import com.example.ui.theme.VibrantYellowStart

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
    onOpenExternalUrl: (String) -> Unit = {},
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

    val searchQuery = remember { mutableStateOf("") }
    val selectedTab = remember { mutableStateOf(FavoritesFilterTab.ALL) }
    val editingFolder = remember { mutableStateOf<DriveFolder?>(null) }
    val selectedFileForPreview = remember { mutableStateOf<DriveFile?>(null) }
    // This holds the downloaded copy chosen for opening. Null means no open dialog.
    val openingOfflineFile = remember { mutableStateOf<OfflineDownloadedFile?>(null) }

    // While this screen is composed, system back goes to onBack.
    BackHandler { onBack() }

    // Edit Folder Dialog
    editingFolder.value?.let { folder ->
        FolderEditorDialog(
            folder = folder,
            onDismiss = { editingFolder.value = null },
            onConfirm = { name, subjectTag, colorKey ->
                onRenameFolder(folder.id, name, subjectTag, colorKey)
            }
        )
    }

    // Offline Viewer Dialog
    openingOfflineFile.value?.let { offFile ->
        OfflineViewerDialog(
            offlineFile = offFile,
            onClose = { openingOfflineFile.value = null }
        )
    }

    // In-app Preview / admin actions for a selected favorite file
    selectedFileForPreview.value?.let { previewFile ->
        // Use the current version of the file from the full file list, so the star, notes and
        // actions act on the newest copy rather than the one captured when the preview opened.
        val currentFile = allFiles.find { it.id == previewFile.id } ?: previewFile
        val matchedOffline = offlineMap[currentFile.id]
        FilePreviewAndActionsDialog(
            file = currentFile,
            allFolders = allFolders,
            canUpload = canUploadFiles,
            canPinOrUpload = canUploadFiles || canPinAndDelete,
            isOffline = matchedOffline != null,
            isDownloading = currentFile.id in downloadingFileIds,
            onDismiss = { selectedFileForPreview.value = null },
            onToggleStar = { onToggleFileStar(currentFile) },
            onDownloadOffline = { onDownloadFileOffline(currentFile) },
            onOpenOffline = {
                if (matchedOffline != null) {
                    // Only opens the viewer when a local copy exists. The preview dialog closes in
                    // either case.
                    openingOfflineFile.value = matchedOffline
                }
                selectedFileForPreview.value = null
            },
            onMoveFile = { targetFolderId -> onMoveFile(currentFile.id, targetFolderId) },
            onRenameFile = { name, description -> onRenameFile(currentFile.id, name, description) },
            onDeleteFile = { onDeleteFile(currentFile.id) },
            onOpenExternalUrl = onOpenExternalUrl
        )
    }

    // derivedStateOf caches the filtered lists; they are recomputed only when their keys change.
    val allStarredFolders = remember(allFolders) {
        derivedStateOf { allFolders.filter { it.isStarred } }
    }
    val allStarredFiles = remember(allFiles) {
        derivedStateOf { allFiles.filter { it.isStarred } }
    }
    // The query and tab are snapshot state read inside the block, so any change to them re-runs
    // the filter.
    val visibleFolders = remember(allStarredFolders.value) {
        derivedStateOf {
            // The Images and Files tabs hide folders entirely. Otherwise a folder matches a blank
            // query, or one found in its name or its subjectTag, ignoring case. A whitespace-only
            // query counts as blank.
            if (selectedTab.value == FavoritesFilterTab.IMAGES || selectedTab.value == FavoritesFilterTab.DOCS) {
                emptyList()
            } else {
                val query = searchQuery.value
                allStarredFolders.value.filter { folder ->
                    (query.isBlank() || folder.name.contains(query, ignoreCase = true) || folder.subjectTag.contains(query, ignoreCase = true))
                }
            }
        }
    }
    val visibleFiles = remember(allStarredFiles.value) {
        derivedStateOf {
            if (selectedTab.value == FavoritesFilterTab.FOLDERS) {
                emptyList()
            } else {
                // A file matches a blank query, or one found in its name or noteContent, ignoring
                // case. Folder subjectTag plays no part here.
                val query = searchQuery.value
                allStarredFiles.value.filter { file ->
                    val matchesQuery = query.isBlank() ||
                            file.name.contains(query, ignoreCase = true) ||
                            file.noteContent.contains(query, ignoreCase = true)
                    val fileType = DriveFileType.fromKey(file.fileType)
                    val matchesTab = when (selectedTab.value) {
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

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("favorites_screen"),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header
        item {
            // The title takes the leftover width with weight(1f), which keeps the toggle at the
            // end edge. Start and end follow the layout direction, and the auto-mirrored back
            // arrow flips with it.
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
                    Text(
                        text = "المفضلة",
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = tokens.textPrimary
                    )
                    // Both counts go into fixed labels, e.g. 3 folders and 5 files give "3 مجلدات
                    // ، 5 ملفات". The words stay the same for any count, including 0 or 1.
                    Text(
                        text = "${allStarredFolders.value.size} مجلدات ، ${allStarredFiles.value.size} ملفات",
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

        item {
            FavoritesHeader(allStarredFolders = allStarredFolders, allStarredFiles = allStarredFiles)
        }

        item {
            FavoritesSearchAndTabs(tokens = tokens, searchQuery = searchQuery, selectedTab = selectedTab)
        }

        item {
            foldersAndFilesItem(
                foldersState = foldersState,
                filesState = filesState,
                tokens = tokens,
                isGridView = isGridView,
                visibleFolders = visibleFolders,
                visibleFiles = visibleFiles,
                onBack = onBack,
                allStarredFolders = allStarredFolders,
                allStarredFiles = allStarredFiles,
                allFiles = allFiles,
                allFolders = allFolders,
                canManageFolders = canManageFolders,
                canPinAndDelete = canPinAndDelete,
                onOpenFolderInDrive = onOpenFolderInDrive,
                onToggleFolderStar = onToggleFolderStar,
                onDownloadFolderOffline = onDownloadFolderOffline,
                onDeleteFolder = onDeleteFolder,
                editingFolder = editingFolder,
                offlineMap = offlineMap,
                downloadingFileIds = downloadingFileIds,
                onToggleFileStar = onToggleFileStar,
                onDownloadFileOffline = onDownloadFileOffline,
                selectedFileForPreview = selectedFileForPreview,
                openingOfflineFile = openingOfflineFile
            )
        }
    }
}

private fun starredFolders(state: State<List<DriveFolder>>): List<DriveFolder> = state.value
private fun starredFiles(state: State<List<DriveFile>>): List<DriveFile> = state.value

/**
 * Header card shown as the first item of the favorites list: a gradient banner with a
 * quick-access title, a count of starred items, a hint line and a star badge.
 */
@Composable
private fun LazyItemScope.FavoritesHeader(allStarredFolders: State<List<DriveFolder>>, allStarredFiles: State<List<DriveFile>>) {
    // Clip comes before background so the gradient follows the rounded corners, and padding comes
    // after it so the 20dp inset stays inside the gradient instead of forming an outer margin.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(Brush.linearGradient(listOf(VibrantYellowStart, VibrantYellowEnd))).padding(20.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) column takes whatever width the fixed 52dp badge leaves, so long text
            // wraps rather than pushing the badge off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("الوصول السريع لعناصرك المهمة", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold), color = Color(0xFF141418).copy(alpha = 0.78f))
                Text("${starredFolders(allStarredFolders).size + starredFiles(allStarredFiles).size} عناصر مميزة", style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold), color = Color(0xFF141418))
                Text("اضغط على أي مجلد لفتحه مباشرة أو على أي ملف لمعاينته وتنزيله", style = MaterialTheme.typography.bodySmall, color = Color(0xFF141418).copy(alpha = 0.76f))
            }
            // Null content description: the star is decorative beside the text, and its tint
            // reuses the gradient start colour on the dark circle.
            Box(Modifier.size(52.dp).clip(CircleShape).background(Color(0xFF141418)), contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Star, null, Modifier.size(28.dp), tint = VibrantYellowStart) }
        }
    }
}
