package com.example.ui.drive

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.components.GlassPillChip
import com.example.ui.theme.GlassTokens

// Item content that holds the search field and the horizontally scrolling row of filter chips.
@Composable
private fun LazyItemScope.FavoritesSearchAndTabs(
    tokens: GlassTokens,
    searchQuery: MutableState<String>,
    selectedTab: MutableState<FavoritesFilterTab>,
) {
    Column(
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
    ) {
        // The field shows searchQuery.value, so edits appear only once onSearchChange writes them
        // back.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember<(String) -> Unit> { { onSearchChange(searchQuery, it) } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("favorites_search_input"),
            placeholder = { Text("Search favorites") },
            leadingIcon = { leadingIconContent(tokens = tokens) },
            trailingIcon = {
                trailingIconContent(searchQuery = searchQuery, tokens = tokens)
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

        // horizontalScroll lets the chips run past the screen width instead of being squeezed, and
        // the remembered scroll state keeps the offset across recompositions.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            // Chips follow the declaration order of FavoritesFilterTab.entries, and each test tag
            // comes from the lowercased entry name, so renaming an entry changes its tag.
            // Selection is by equality, so at most one chip shows as selected.
            FavoritesFilterTab.entries.forEach { tab ->
                val isSelected = selectedTab.value == tab
                // The click lambda is remembered per tab, so each chip keeps a stable callback
                // across recompositions.
                GlassPillChip(
                    label = tab.label,
                    selected = isSelected,
                    onClick = remember(tab) { { selectTab(tab = tab, selectedTab = selectedTab) } },
                    testTag = "favorites_chip_${tab.name.lowercase()}",
                )
            }
        }
    }
}
