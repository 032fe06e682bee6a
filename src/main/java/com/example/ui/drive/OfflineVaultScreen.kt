/*
 * Lists the downloaded copies on the device, narrowed by a case-insensitive name search and a type
 * tab, with the newest download first. The search text, the chosen tab and the file being viewed
 * are local state, so they reset when the screen leaves composition. Tapping a card or its open
 * button both sets that file as the one shown in OfflineViewerDialog and reports it through
 * onOpenOfflineFile. Delete only reports the id. Both the system back gesture and the header arrow
 * go to onNavigateBack.
 */
package com.example.ui.drive

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.DriveFileType
import com.example.data.model.isImageMedia
import com.example.data.preferences.OfflineDownloadedFile
import com.example.ui.theme.LocalGlassTokens
import com.example.util.FileStorageHelper

/**
 * The offline vault: every downloaded copy, with search and type tabs. A tap opens the copy in
 * [OfflineViewerDialog]; the delete icon removes the copy from the device.
 */
@Composable
fun OfflineVaultScreen(
    offlineFiles: List<OfflineDownloadedFile>,
    onNavigateBack: () -> Unit,
    onDeleteOfflineFile: (fileId: String) -> Unit,
    onOpenOfflineFile: (OfflineDownloadedFile) -> Unit = {},
) {
    val tokens = LocalGlassTokens.current
    var searchQuery by remember { mutableStateOf("") }
    var selectedTab by remember { mutableStateOf(OfflineFilterTab.ALL) }
    // Non-null while the viewer is open. The viewer's onClose sets it back to null.
    var openingFile by remember { mutableStateOf<OfflineDownloadedFile?>(null) }

    // Catches system back while this screen is composed and routes it to the same callback as the
    // header arrow.
    BackHandler { onNavigateBack() }

    // Recomputed from the full list on each recomposition: search filter, then tab filter, then
    // sort by downloadedAtMillis descending. A blank query, including one made only of spaces,
    // skips the name filter. Otherwise "al" matches "Algebra.pdf" because case is ignored.
    val visibleFiles = offlineFiles
        .filter { searchQuery.isBlank() || it.name.contains(searchQuery, ignoreCase = true) }
        .filter { file ->
            val isImage = file.fileType == DriveFileType.IMAGE.key || isImageMedia(file.mimeType, file.name)
            // A file counts as an image if its stored type key is IMAGE or isImageMedia accepts
            // its mime type and name. OfflineViewerDialog uses the same test.
            val isNote = file.fileType == DriveFileType.NOTE.key
            // DOCS takes whatever is neither an image nor a note. A file whose key is NOTE but
            // whose name looks like an image shows under both IMAGES and NOTES, and not under
            // DOCS.
            when (selectedTab) {
                OfflineFilterTab.ALL -> true
                OfflineFilterTab.IMAGES -> isImage
                OfflineFilterTab.DOCS -> !isImage && !isNote
                OfflineFilterTab.NOTES -> isNote
            }
        }
        .sortedByDescending { it.downloadedAtMillis }

    // Composed before the list, so the dialog appears over it. It keeps showing the object it was
    // given, even if that file later drops out of offlineFiles.
    openingFile?.let { file ->
        OfflineViewerDialog(offlineFile = file, onClose = { openingFile = null })
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("offline_vault_screen"),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("offline_back_button")) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "رجوع", tint = tokens.textPrimary)
                }
                Column(Modifier.weight(1f)) {
                    Text("التنزيلات", style = MaterialTheme.typography.headlineSmall, color = tokens.textPrimary)
                    // Counts offlineFiles, not visibleFiles, so the total stays the same whatever
                    // the search or tab.
                    Text("${offlineFiles.size} ملفات محفوظة على الجهاز", style = MaterialTheme.typography.bodySmall, color = tokens.textSecondary)
                }
            }
        }
        item {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = searchDownloadsPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("offline_search_input")
            )
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One chip per OfflineFilterTab entry. Clicking a chip makes that tab the only
                // selected one.
                OfflineFilterTab.entries.forEach { tab ->
                    FilterChip(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        label = { Text(tab.label) }
                    )
                }
            }
        }
        // The message tells two cases apart: nothing downloaded at all, or filters that match
        // nothing.
        if (visibleFiles.isEmpty()) {
            item {
                Text(
                    if (offlineFiles.isEmpty()) "لا توجد ملفات في التنزيلات بعد" else "لا توجد نتائج مطابقة",
                    color = tokens.textSecondary,
                    modifier = Modifier.padding(vertical = 24.dp)
                )
            }
        }
        // Items are keyed by fileId, so rows keep their identity when the list re-sorts or
        // shrinks. LazyColumn rejects duplicate keys, so fileIds in offlineFiles must be unique.
        items(visibleFiles, key = { it.fileId }) { file ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("offline_file_${file.fileId}")
                    .clickable {
                        openingFile = file
                        onOpenOfflineFile(file)
                    }
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(file.name, style = MaterialTheme.typography.titleSmall)
                        // The subtitle joins the formatted size and download date from
                        // FileStorageHelper.
                        Text(
                            "${FileStorageHelper.formatSize(file.sizeBytes)} • ${FileStorageHelper.formatDateMillis(file.downloadedAtMillis)}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Does the same as tapping the card: it opens the viewer and notifies the
                    // caller.
                    IconButton(
                        onClick = {
                            openingFile = file
                            onOpenOfflineFile(file)
                        },
                        content = playOfflineIcon
                    )
                    // Only reports the id. The row stays until the caller passes a list without
                    // that file.
                    IconButton(
                        onClick = { onDeleteOfflineFile(file.fileId) },
                        modifier = Modifier.testTag("offline_delete_${file.fileId}"),
                        content = deleteFromDownloadsIcon
                    )
                }
            }
        }
    }
}
