/*
 * Holds the name, subject and colour as local Compose state, seeded from the folder being edited
 * or left empty for a new one, and reports them only when Save is pressed. Name and subject are
 * trimmed on the way out, and onDismiss runs right after onConfirm, so the caller does not have to
 * close the dialog itself. The colour is picked from a single-select chip row with one chip per
 * GlassColorKey entry.
 */
package com.example.ui.drive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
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
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey

/**
 * Creates a folder (folder == null) or edits one: name, subject and colour. Confirm passes
 * (name, subject, colour) and closes the dialog; a blank name can't be saved.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FolderEditorDialog(
    folder: DriveFolder?,
    onDismiss: () -> Unit,
    onConfirm: (name: String, subjectTag: String, colorKey: GlassColorKey) -> Unit
) {
    // Keyed on folder, so passing a different folder resets the typed values, while edits to the
    // same folder survive recomposition. A null folder starts with an empty name, which keeps Save
    // disabled until something is typed.
    var name by remember(folder) { mutableStateOf(folder?.name ?: "") }
    var subject by remember(folder) { mutableStateOf(folder?.subjectTag ?: "") }
    // The stored key string of an existing folder goes back through GlassColorKey.fromKey. A new
    // folder passes SAPPHIRE's key instead.
    var color by remember(folder) { mutableStateOf(GlassColorKey.fromKey(folder?.colorKey ?: GlassColorKey.SAPPHIRE.key)) }
    // Tapping outside or pressing back calls onDismiss without onConfirm, so the edits are
    // dropped. Save is enabled only when the name has a non-whitespace character: "   " keeps it
    // disabled, so onConfirm never gets an empty trimmed name.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("folder_editor_dialog"),
        title = { Text(if (folder == null) "مجلد جديد" else "تعديل المجلد") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keeps the raw text. Leading and trailing spaces stay visible while editing and
                // are removed only on confirm.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("اسم المجلد") },
                    singleLine = true,
                    modifier = Modifier.testTag("folder_name_input")
                )
                // Nothing checks the subject, so a blank subject reaches onConfirm as an empty
                // string.
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it },
                    label = { Text("المادة") },
                    singleLine = true,
                    modifier = Modifier.testTag("folder_subject_input")
                )
                // Exactly one chip matches, because color always holds one GlassColorKey and each
                // entry gets its own chip. Clicking a chip replaces the selection.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    GlassColorKey.entries.forEach { key ->
                        FilterChip(
                            selected = color == key,
                            onClick = { color = key },
                            label = { Text(key.labelAr) },
                            modifier = Modifier.testTag("folder_color_${key.key}")
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(name.trim(), subject.trim(), color)
                    onDismiss()
                },
                enabled = name.isNotBlank(),
                modifier = Modifier.testTag("folder_editor_save")
            ) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } }
    )
}
