/*
 * Shows a dialog with two single-line fields, kept in local state, that collect a link's address
 * and title. On confirm the values go to the caller with surrounding whitespace removed. The
 * confirm button stays disabled until the address contains a non-whitespace character, while the
 * title may be left empty.
 */
package com.example.ui.drive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Asks for a link's address and title. Confirm passes (url, title) and then closes the dialog;
 * checking the address is the caller's work.
 */
@Composable
fun AddSourceLinkDialog(
    onDismiss: () -> Unit,
    onConfirm: (url: String, title: String) -> Unit
) {
    // Both fields start empty and are held with remember. They survive recomposition but start
    // over whenever the caller removes the dialog from composition and shows it again.
    var url by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    // A back press or a tap outside calls only onDismiss. onConfirm is not called, so nothing
    // typed is passed on.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("add_link_dialog"),
        title = { Text("إضافة رابط") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The address is stored exactly as typed and is trimmed only when confirmed. For
                // example, "  x  " reaches onConfirm as "x". Whitespace-only input keeps the
                // button disabled.
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text("الرابط") },
                    singleLine = true,
                    modifier = Modifier.testTag("link_url_input")
                )
                // The title is optional. A blank title does not disable confirm and arrives as an
                // empty string after trimming.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("العنوان") },
                    singleLine = true,
                    modifier = Modifier.testTag("link_title_input")
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(url.trim(), title.trim())
                    onDismiss()
                },
                enabled = url.isNotBlank(),
                modifier = Modifier.testTag("link_save_button")
            ) { Text("إضافة") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } }
    )
}
