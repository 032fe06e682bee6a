/*
 * Builds the favorites screen in Compose: a search field, a horizontally scrolling row of filter
 * chips, and a card that lists favorite folders and files. None of these composables hold state of
 * their own. The search text and the selected FavoritesFilterTab live in MutableState objects
 * owned by the caller, and small helper functions read and write them. favoritesContent gets the
 * lists to display (visibleFolders, visibleFiles) and the full starred lists, then picks a
 * spinner, an empty state, or folder and file sections in grid or list form. User actions either
 * go to caller callbacks or are written into caller-owned MutableState, such as editingFolder,
 * selectedFileForPreview and openingOfflineFile.
 */
package com.example.ui.drive

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.DriveFile
import com.example.data.model.DriveFolder
import com.example.data.model.UiState
import com.example.data.preferences.OfflineDownloadedFile
import com.example.ui.components.GlassCard
import com.example.ui.components.GlassPillChip
import com.example.ui.theme.GlassTokens
import com.example.ui.theme.VibrantYellowEnd
import com.example.ui.theme.VibrantYellowStart

// Item content that holds the search field and the horizontally scrolling row of filter chips.
@Composable
private fun LazyItemScope.FavoritesSearchAndTabs(
    tokens: GlassTokens,
    searchQuery: MutableState<String>,
    selectedTab: MutableState<FavoritesFilterTab>,
) {
    // Stacks the search field above the chip row with a 10 dp gap, both aligned to the start edge.
    Column(
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
    ) {
        // The field shows searchQuery.value, so edits appear only once onSearchQueryChange writes
        // them back.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember<(String) -> Unit> { { onSearchQueryChange(searchQuery, it) } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("favorites_search_input"),
            placeholder = { Text("Search favorites") },
            leadingIcon = { searchIcon(tokens = tokens) },
            trailingIcon = {
                searchClearButton(searchQuery = searchQuery, tokens = tokens)
            },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = tokens.glassSurface,
                unfocusedContainerColor = tokens.glassSurface,
                focusedBorderColor = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = tokens.borderShadow,
            ),
        )

        // The chip row scrolls horizontally, so each chip keeps its natural width when the
        // FavoritesFilterTab entries are wider than the screen. The scroll position is kept by
        // rememberScrollState across recompositions.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            // Draws one chip per FavoritesFilterTab entry, in declaration order. Each test tag is
            // built from the lowercased enum name, so an entry named FILES would get
            // "favorites_chip_files".
            FavoritesFilterTab.entries.forEach { tab ->
                val isSelected = selectedTab.value == tab
                // Only one chip can be selected, because isSelected compares each tab against the
                // single selectedTab value. remember(tab) keeps the click lambda stable for that
                // tab across recompositions. A click only stores the tab in selectedTab, and that
                // write recomposes every chip with the new selection.
                GlassPillChip(
                    text = tab.label,
                    selected = isSelected,
                    onClick = remember(tab) { { selectFilterTab(tab = tab, selectedTab = selectedTab) } },
                    testTag = "favorites_chip_${tab.name.lowercase()}",
                )
            }
        }
    }
}

// Search field icon and clear button, filter tab selection, and the folders and files card
// shown as a lazy list item.
private fun readSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value
/**
 * Both typing (through onSearchQueryChange) and the clear button change the query only through
 * this function, so it is the one place that writes searchQuery.
 */
private fun writeSearchQuery(searchQuery: MutableState<String>, query: String) { searchQuery.value = query }
/**
 * Called only from selectFilterTab. Writing the tab that is already selected stores the same
 * value, so a chip cannot be toggled off.
 */
private fun writeSelectedTab(selectedTab: MutableState<FavoritesFilterTab>, tab: FavoritesFilterTab) { selectedTab.value = tab }

/**
 * Passes every edit through unchanged: no trimming, no length limit and no debouncing. Whatever
 * the caller does with the query sees the raw text.
 */
private fun onSearchQueryChange(searchQuery: MutableState<String>, it: String) { writeSearchQuery(searchQuery, it) }

/**
 * Purely decorative: contentDescription is null, so accessibility services skip the leading search
 * icon.
 */
@Composable
private fun searchIcon(tokens: GlassTokens) {
            Icon(
                Icons.Rounded.Search,
                contentDescription = null,
                tint = tokens.textSecondary,
            )
        }

/**
 * The clear button is composed only while the query has non-whitespace text, so a query made only
 * of spaces shows no button. A click clears the text through writeSearchQuery. On the next
 * recomposition isNotBlank fails and the button is gone.
 */
@Composable
private fun searchClearButton(searchQuery: MutableState<String>, tokens: GlassTokens) {
            if (readSearchQuery(searchQuery).isNotBlank()) {
                IconButton(
                    onClick = { writeSearchQuery(searchQuery, "") }
                ) {
                    // Unlike the search icon, this icon has a content description, so screen
                    // readers announce the clear action.
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = "مسح البحث",
                        tint = tokens.textSecondary
                    )
                }
            }
        }

/**
 * Swaps the argument order to match writeSelectedTab. A chip's remember(tab) lambda calls this
 * with its own tab.
 */
private fun selectFilterTab(tab: FavoritesFilterTab, selectedTab: MutableState<FavoritesFilterTab>) { writeSelectedTab(selectedTab, tab) }

/**
 * Wraps the folders and files content in a full-width GlassCard with 30 dp corners and 16 by 18 dp
 * padding. Every other argument is passed through unchanged, so a new parameter must be added both
 * here and in favoritesContent.
 */
@Composable
private fun LazyItemScope.foldersAndFilesItem( foldersState: UiState<List<DriveFolder>>, filesState: UiState<List<DriveFile>>, tokens: GlassTokens, isGridView: Boolean, visibleFolders: State<List<DriveFolder>>, visibleFiles: State<List<DriveFile>>, onBack: () -> Unit, allStarredFolders: State<List<DriveFolder>>, allStarredFiles: State<List<DriveFile>>, allFiles: List<DriveFile>, allFolders: List<DriveFolder>, canManageFolders: Boolean, canPinAndDelete: Boolean, onOpenFolderInDrive: (DriveFolder) -> Unit, onToggleFolderStar: (DriveFolder) -> Unit, onDownloadFolderOffline: (DriveFolder) -> Unit, onDeleteFolder: (DriveFolder) -> Unit, editingFolder: MutableState<DriveFolder?>, offlineMap: Map<String, OfflineDownloadedFile>, downloadingFileIds: Set<String>, onToggleFileStar: (DriveFile) -> Unit, onDownloadFileOffline: (DriveFile) -> Unit, selectedFileForPreview: MutableState<DriveFile?>, openingOfflineFile: MutableState<OfflineDownloadedFile?> ) { GlassCard(modifier = Modifier.fillMaxWidth(), corner = RoundedCornerShape(30.dp), elevated = true, innerPadding = PaddingValues(horizontal = 16.dp, vertical = 18.dp)) { favoritesContent( foldersState = foldersState, filesState = filesState, tokens = tokens, isGridView = isGridView, visibleFolders = visibleFolders, visibleFiles = visibleFiles, onBack = onBack, allStarredFolders = allStarredFolders, allStarredFiles = allStarredFiles, allFiles = allFiles, allFolders = allFolders, canManageFolders = canManageFolders, canPinAndDelete = canPinAndDelete, onOpenFolderInDrive = onOpenFolderInDrive, onToggleFolderStar = onToggleFolderStar, onDownloadFolderOffline = onDownloadFolderOffline, onDeleteFolder = onDeleteFolder, editingFolder = editingFolder, offlineMap = offlineMap, downloadingFileIds = downloadingFileIds, onToggleFileStar = onToggleFileStar, onDownloadFileOffline = onDownloadFileOffline, selectedFileForPreview = selectedFileForPreview, openingOfflineFile = openingOfflineFile ) } }

// Lays out the favorites card body: the loading state, the empty state, and the folder and
// file sections in grid or list form.
@Composable
internal fun BoxScope.favoritesContent(
    allStarredFolders: State<List<DriveFolder>>,
    allStarredFiles: State<List<DriveFile>>,
    allFiles: List<DriveFile>,
    allFolders: List<DriveFolder>,
    foldersState: UiState<List<DriveFolder>>,
    filesState: UiState<List<DriveFile>>,
    tokens: GlassTokens,
    isGridView: Boolean,
    visibleFolders: State<List<DriveFolder>>,
    visibleFiles: State<List<DriveFile>>,
    canManageFolders: Boolean,
    canPinAndDelete: Boolean,
    onOpenFolderInDrive: (DriveFolder) -> Unit,
    onToggleFolderStar: (DriveFolder) -> Unit,
    onDownloadFolderOffline: (DriveFolder) -> Unit,
    onDeleteFolder: (DriveFolder) -> Unit,
    editingFolder: MutableState<DriveFolder?>,
    offlineMap: Map<String, OfflineDownloadedFile>,
    downloadingFileIds: Set<String>,
    onToggleFileStar: (DriveFile) -> Unit,
    onDownloadFileOffline: (DriveFile) -> Unit,
    selectedFileForPreview: MutableState<DriveFile?>,
    openingOfflineFile: MutableState<OfflineDownloadedFile?>,
    onBack: () -> Unit,
) {
    // Folder cards and rows get canAct as their canPinAndDelete flag, so pin and delete are
    // offered if either permission is true. For example, canManageFolders = true with
    // canPinAndDelete = false still passes true. File cards and rows receive neither flag.
    val canAct = canManageFolders || canPinAndDelete
    // Holds the sections with 12 dp between the header texts and the rows or grid rows.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Loading wins: if either the folders state or the files state is Loading, only the
        // spinner is drawn, even when the other list is already available. Any other state falls
        // through to the checks on the visible lists.
        if (foldersState is UiState.Loading || filesState is UiState.Loading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 36.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
        } else if (visibleFolders.value.isEmpty() && visibleFiles.value.isEmpty()) {
            // Empty state for favorites
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp)
                    .testTag("favorites_empty_state"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Draws a 64 dp circle, tinted with the start yellow at 22% alpha, behind a 32 dp
                // star in the end yellow.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(VibrantYellowStart.copy(alpha = 0.22f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Star,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = VibrantYellowEnd
                    )
                }
                // The title picks between two messages. The first is shown when no folder or file
                // is starred at all. The second is shown when starred items exist but both visible
                // lists are empty, for example after a search or filter that matches nothing.
                Text(
                    text = if (allStarredFolders.value.isEmpty() && allStarredFiles.value.isEmpty()) {
                        "لا توجد عناصر في المفضلة بعد"
                    } else {
                        "لا توجد نتائج مطابقة"
                    },
                    color = tokens.textPrimary,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center
                )
                // The hint under the title is the same in both empty cases.
                Text(
                    text = "اضغط على أيقونة النجمة بجانب أي مجلد أو ملف لإضافته هنا والوصول إليه بسرعة.",
                    color = tokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
                // The back chip is always drawn selected so it reads as an active button. It calls
                // onBack directly, with no extra step.
                GlassPillChip(
                    text = "العودة للرئيسية",
                    selected = true,
                    onClick = onBack,
                    testTag = "favorites_empty_back_button"
                )
            }
        } else {
            // The folder section appears only when at least one folder is visible. The header
            // count is the visible size, so 3 matching folders out of 10 starred shows 3.
            if (visibleFolders.value.isNotEmpty()) {
                Text(
                    text = "المجلدات المفضلة (${visibleFolders.value.size})",
                    color = tokens.textPrimary,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                if (isGridView) {
                    // In grid mode, chunked(2) pairs the folders into rows. For example, 5 folders
                    // give rows of 2, 2 and 1.
                    visibleFolders.value.chunked(2).forEach { folderRow ->
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            folderRow.forEach { folder ->
                                val subFileCount = allFiles.count { it.folderId == folder.id }
                                // itemCount counts only direct children: files whose folderId is
                                // this folder plus folders whose parentId is this folder. Both are
                                // counted in allFiles and allFolders, not in the starred lists, so
                                // grandchildren are not included. Each card scans both full lists.
                                val subFolderCount = allFolders.count { it.parentId == folder.id }
                                // Each card has weight 1f, so two cards in a row share its width
                                // equally.
                                GlassFolderGridCard(
                                    folder = folder,
                                    itemCount = subFileCount + subFolderCount,
                                    canManageFolders = canManageFolders,
                                    canPinAndDelete = canAct,
                                    onClick = { onOpenFolderInDrive(folder) },
                                    onToggleStar = { onToggleFolderStar(folder) },
                                    onDownload = { onDownloadFolderOffline(folder) },
                                    onEdit = { editingFolder.value = folder },
                                    onDelete = { onDeleteFolder(folder) },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // A lone card in the last row is paired with a weighted Spacer, so it
                            // keeps half the width instead of stretching. The fifth of five
                            // folders is an example.
                            if (folderRow.size == 1) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                } else {
                    // In list mode, folders are drawn as full-width rows. The index is used only
                    // to decide where dividers go.
                    visibleFolders.value.forEachIndexed { index, folder ->
                        val subFileCount = allFiles.count { it.folderId == folder.id }
                        val subFolderCount = allFolders.count { it.parentId == folder.id }
                        SheetFolderRow(
                            folder = folder,
                            itemCount = subFileCount + subFolderCount,
                            canManageFolders = canManageFolders,
                            canPinAndDelete = canAct,
                            onClick = { onOpenFolderInDrive(folder) },
                            onToggleStar = { onToggleFolderStar(folder) },
                            onDownload = { onDownloadFolderOffline(folder) },
                            onEdit = { editingFolder.value = folder },
                            onDelete = { onDeleteFolder(folder) }
                        )
                        // Every folder gets a divider except the last one. The last folder also
                        // gets one when the file section follows, so the two sections stay
                        // visually separated. The 58 dp start padding indents the line.
                        if (index < visibleFolders.value.lastIndex || visibleFiles.value.isNotEmpty()) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 58.dp),
                                color = tokens.borderShadow,
                                thickness = 0.5.dp
                            )
                        }
                    }
                }
            }

            // The file section is handled on its own, so it can appear with or without the folder
            // section above it.
            if (visibleFiles.value.isNotEmpty()) {
                Text(
                    text = "الملفات المفضلة (${visibleFiles.value.size})",
                    color = tokens.textPrimary,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                if (isGridView) {
                    // Files are paired the same way as folders, two per row, with the same
                    // half-width Spacer for an odd last file.
                    visibleFiles.value.chunked(2).forEach { fileRow ->
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            fileRow.forEach { file ->
                                val offlineFile = offlineMap[file.id]
                                // A file counts as offline when offlineMap has an entry under its
                                // id. isDownloading is checked separately in downloadingFileIds,
                                // so the two flags are not tied to each other.
                                val isOffline = offlineFile != null
                                val isDownloading = downloadingFileIds.contains(file.id)
                                GlassFileGridCard(
                                    file = file,
                                    isOffline = isOffline,
                                    isDownloading = isDownloading,
                                    onOpen = { selectedFileForPreview.value = file },
                                    onToggleStar = { onToggleFileStar(file) },
                                    onDownload = {
                                        // Already downloaded files are opened, others get downloaded
                                        if (offlineFile != null) {
                                            // offlineFile was looked up during this composition
                                            // and is captured by the lambda. When the caller
                                            // supplies a new offlineMap, recomposition rebuilds
                                            // the lambda with the fresh entry. Storing it in
                                            // openingOfflineFile leaves the actual opening to
                                            // whoever observes that state.
                                            openingOfflineFile.value = offlineFile
                                        } else {
                                            onDownloadFileOffline(file)
                                        }
                                    },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // Same half-width Spacer as the folder grid, used when the last file
                            // row holds one file.
                            if (fileRow.size == 1) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                } else {
                    // In list mode, file rows have no permission flags. Open, star and download
                    // actions are always wired.
                    visibleFiles.value.forEachIndexed { index, file ->
                        val offlineFile = offlineMap[file.id]
                        val isOffline = offlineFile != null
                        val isDownloading = downloadingFileIds.contains(file.id)
                        SheetFileRow(
                            file = file,
                            isOffline = isOffline,
                            isDownloading = isDownloading,
                            onOpen = { selectedFileForPreview.value = file },
                            onToggleStar = { onToggleFileStar(file) },
                            onDownload = {
                                if (offlineFile != null) {
                                    // Same rule as in the grid: an existing offline copy is handed
                                    // to openingOfflineFile, and onDownloadFileOffline runs only
                                    // when there is none.
                                    openingOfflineFile.value = offlineFile
                                } else {
                                    onDownloadFileOffline(file)
                                }
                            }
                        )
                        // Unlike the folder list, the last file gets no divider, because nothing
                        // is drawn after the file section.
                        if (index < visibleFiles.value.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 58.dp),
                                color = tokens.borderShadow,
                                thickness = 0.5.dp
                            )
                        }
                    }
                }
            }
        }
    }
}

// Click handlers for the folder and file rows of the favorites screen.
private fun DriveFolder.openInDrive(onOpenFolderInDrive: (String) -> Unit) {
    // Passes only the folder id to the callback, while the card and row callbacks in
    // favoritesContent receive the whole DriveFolder.
    onOpenFolderInDrive(id)
}

/**
 * Hands the folder itself to the star callback. Whether that adds or removes the star is up to the
 * callback.
 */
private fun DriveFolder.toggleStar(onToggleFolderStar: (DriveFolder) -> Unit) {
    onToggleFolderStar(this)
}

/**
 * Forwards the folder to the offline-download callback, with no check for whether it is already
 * downloaded.
 */
private fun DriveFolder.downloadOffline(onDownloadFolderOffline: (DriveFolder) -> Unit) {
    onDownloadFolderOffline(this)
}

/**
 * Storing the folder in editingFolder is the whole edit action. Whoever observes that state reacts
 * to it.
 */
private fun DriveFolder.edit(editingFolder: MutableState<DriveFolder?>) {
    editingFolder.value = this
}

/**
 * Like openInDrive, this passes only the folder id to the callback.
 */
private fun DriveFolder.delete(onDeleteFolder: (String) -> Unit) {
    onDeleteFolder(id)
}

/**
 * Preview only sets selectedFileForPreview. Whoever observes that state shows the preview.
 */
private fun DriveFile.preview(selectedFileForPreview: MutableState<DriveFile?>) {
    selectedFileForPreview.value = this
}

/**
 * Passes the file to the star callback unchanged.
 */
private fun DriveFile.toggleStar(onToggleFileStar: (DriveFile) -> Unit) {
    onToggleFileStar(this)
}

// Opens the local copy when one exists, otherwise starts the offline download.
private fun DriveFile.downloadOrOpen(
    offlineItem: OfflineDownloadedFile?,
    onDownloadFileOffline: (DriveFile) -> Unit,
    openingOfflineFile: MutableState<OfflineDownloadedFile?>
) {
    // A non-null offlineItem takes precedence, so each call has exactly one effect: it either sets
    // openingOfflineFile or calls onDownloadFileOffline, never both.
    if (offlineItem != null) {
        openingOfflineFile.value = offlineItem
    } else {
        onDownloadFileOffline(this)
    }
}
