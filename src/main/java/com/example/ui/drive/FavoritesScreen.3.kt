package com.example.ui.drive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.CircleActionIcon
import com.example.ui.theme.LocalGlassTokens

/**
 * Header for the starred folders and files list. The caller owns the grid-view flag and acts on
 * the back and view-toggle clicks.
 */
@Composable
fun FavoritesScreen(
    allStarredFolders: List<DriveFolder>,
    allStarredFiles: List<DriveFile>,
    isGridView: Boolean,
    isMultiSelectMode: Boolean,
    selectedIds: Set<String>,
    viewModel: DriveViewModel,
    onToggleGridView: () -> Unit,
    onToggleMultiSelect: (resolvedId: String, entityId: String) -> Unit,
    onToggleSelection: (resolvedId: String, entityId: String) -> Unit,
    onCancelMultiSelect: () -> Unit,
    onNavigateFolder: (String, String) -> Unit,
    onBack: () -> Unit,
    onShowToast: (String) -> Unit
) {
    // The State object is kept across recompositions while its value follows the latest list, so
    // the header reads the current size.
    val allStarredFoldersDelegate = rememberUpdatedState(allStarredFolders)
    val allStarredFilesDelegate = rememberUpdatedState(allStarredFiles)
    val tokens = LocalGlassTokens.current

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("screen_favorites"),
        contentPadding = PaddingValues(
            start = 16.dp,
            end = 16.dp,
            top = 8.dp,
            bottom = 16.dp
        ),
        verticalArrangement = Arrangement.spacedBy(24.dp)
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
                        text = "${allStarredFoldersDelegate.value.size} مجلدات ، ${allStarredFilesDelegate.value.size} ملفات",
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
    }
}
