/*
 * Shows a fixed "Copy / Paste" button that builds a new macro and passes it to onUpsertMacro. The
 * macro has two press steps, Ctrl with usage 6 and then Ctrl with usage 25. Each step waits 80 ms
 * and carries the copy or paste label.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.MacroStep
import com.galvidex.mobile.preset.ModifierKey
import com.galvidex.mobile.ui.theme.AccentBlue

class CopyPasteMacroItem(
    private val onUpsertMacro: (MacroDef) -> Unit,
    private val newMacroName: String,
    private val copyLabel: String,
    private val pasteLabel: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val onUpsertMacro = onUpsertMacro
        val newMacroName = newMacroName
        val copyLabel = copyLabel
        val pasteLabel = pasteLabel
        Button(
            onClick = remember(
                onUpsertMacro,
                newMacroName,
                copyLabel,
                pasteLabel
            ) {
                {
                    // The id comes from the click time in milliseconds, so two clicks in the same
                    // millisecond produce equal ids. The trailing emptyList() fills the MacroDef
                    // parameter that follows pressSteps.
                    onUpsertMacro(
                        MacroDef(
                            id = "macro-${System.currentTimeMillis()}",
                            name = newMacroName,
                            pressSteps = listOf(
                                // HID usage codes: 6 is C, 25 is V
                                MacroStep(
                                    action = KeyAction(
                                        modifiers = listOf(ModifierKey.CTRL),
                                        keys = listOf(6),
                                        label = copyLabel,
                                    ),
                                    delayMs = 80,
                                ),
                                MacroStep(
                                    action = KeyAction(
                                        modifiers = listOf(ModifierKey.CTRL),
                                        keys = listOf(25),
                                        label = pasteLabel,
                                    ),
                                    delayMs = 80,
                                ),
                            ),
                            emptyList(),
                        ),
                    )
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = AccentBlue),
            content = { Text("Copy / Paste") }
        )
    }
}
