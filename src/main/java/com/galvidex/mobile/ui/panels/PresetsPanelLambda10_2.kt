/*
 * Draws a Save button whose click sends the preset id and the current draft to onRenamePreset,
 * then sets renameTarget to null.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.Pair

/** Confirm button of the rename dialog: applies the drafted name and closes the dialog. */
internal class PresetsPanelLambda10_2(
    private val onRenamePreset: (String, String) -> Unit,
    private val id: String,
    private val draftDelegate: MutableState<String>,
    private val renameTargetDelegate: MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke() {
        // The draft is read at click time, so the latest typed text is sent as is, even if empty.
        TextButton(
            onClick = {
                onRenamePreset(id, draftDelegate.value)
                renameTargetDelegate.value = null
            },
            content = { Text("Save") },
        )
    }
}
