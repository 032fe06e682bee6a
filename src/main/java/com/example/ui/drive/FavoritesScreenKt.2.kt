package com.example.ui.drive

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.UiState
import com.example.ui.components.GlassCard
import com.example.ui.theme.GlassTokens

// Search field icon and clear button, filter tab selection, and the folders and files card
// shown as a lazy list item.
private fun onSearchQueryChange(searchQuery: MutableState<String>, it: String) { writeSearchQuery(searchQuery, it) }

@Composable
private fun searchIcon(tokens: GlassTokens) {
            // The null content description leaves this icon out of accessibility announcements.
            Icon(
                Icons.Rounded.Search,
                contentDescription = null,
                tint = tokens.textSecondary,
            )
        }

@Composable
private fun searchClearButton(searchQuery: MutableState<String>, tokens: GlassTokens) {
            // The clear button appears only when the query has a non-whitespace character, so a
            // query of spaces alone shows no button. Clearing writes an empty string, which hides
            // the button again on the next recomposition.
            if (readSearchQuery(searchQuery).isNotBlank()) {
                IconButton(
                    onClick = { writeSearchQuery(searchQuery, "") }
                ) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = "مسح البحث",
                        tint = tokens.textSecondary
                    )
                }
            }
        }

/**
 * Tab selection goes through writeSelectedTab rather than assigning the state directly.
 */
private fun selectFilterTab(tab: FavoritesFilterTab, selectedTab: MutableState<FavoritesFilterTab>) { writeSelectedTab(selectedTab, tab) }

/**
 * Wraps the folders and files content in a full-width GlassCard with 30 dp corners and 16 by 18 dp
 * padding. Every other argument is passed through unchanged, so a new parameter must be added both
 * here and in foldersAndFilesContent.
 */
@Composable
private fun LazyItemScope.foldersAndFilesItem( foldersState: UiState<List<DocumentFile>>, filesState: UiState<List<DocumentFile>>, tokens: GlassTokens, isGridView: Boolean, visibleFolders: State<List<DocumentFile>>, visibleFiles: State<List<DocumentFile>>, onBack: () -> Unit, allStarredFolders: State<List<DocumentFile>>, allStarredFiles: State<List<DocumentFile>>, allFiles: List<DocumentFile>, allFolders: List<DocumentFile>, canManageFolders: Boolean, canPinAndDelete: Boolean, onOpenFolderInDrive: (DocumentFile) -> Unit, onToggleFolderStar: (DocumentFile) -> Unit, onDownloadFolderOffline: (DocumentFile) -> Unit, onDeleteFolder: (DocumentFile) -> Unit, editingFolder: MutableState<DocumentFile?>, offlineMap: Map<String, OfflineFileEntity>, downloadingFileIds: Set<String>, onToggleFileStar: (DocumentFile) -> Unit, onDownloadFileOffline: (DocumentFile, DocumentFile) -> Unit, selectedFileForPreview: MutableState<DocumentFile?>, openingOfflineFile: MutableState<String?> ) { GlassCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(30.dp), true, padding = PaddingValues(horizontal = 16.dp, vertical = 18.dp)) { foldersAndFilesContent( foldersState = foldersState, filesState = filesState, tokens = tokens, isGridView = isGridView, visibleFolders = visibleFolders, visibleFiles = visibleFiles, onBack = onBack, allStarredFolders = allStarredFolders, allStarredFiles = allStarredFiles, allFiles = allFiles, allFolders = allFolders, canManageFolders = canManageFolders, canPinAndDelete = canPinAndDelete, onOpenFolderInDrive = onOpenFolderInDrive, onToggleFolderStar = onToggleFolderStar, onDownloadFolderOffline = onDownloadFolderOffline, onDeleteFolder = onDeleteFolder, editingFolder = editingFolder, offlineMap = offlineMap, downloadingFileIds = downloadingFileIds, onToggleFileStar = onToggleFileStar, onDownloadFileOffline = onDownloadFileOffline, selectedFileForPreview = selectedFileForPreview, openingOfflineFile = openingOfflineFile ) } }
