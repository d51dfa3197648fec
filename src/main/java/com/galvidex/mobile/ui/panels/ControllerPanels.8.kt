/*
 * Draws a sideways-scrolling strip of chips, one per NamedSkinLayout, coloured from the current
 * skin. Tapping a chip reports its id through onSelect. A long press toggles a small copy and
 * delete row under that chip, and those labels report the id through onCopy or onDelete. The only
 * local state is rowOpenName, so at most one chip shows its actions at a time, and every action
 * clears it before calling out.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.preset.NamedSkinLayout
import com.galvidex.mobile.ui.theme.LocalSkin

// ---------------------------------------------------------------------------
// Named skin row helpers
// ---------------------------------------------------------------------------

/** Horizontal scrollable strip of named-skin chips with long-press actions. */
@Composable
private fun NamedSkinRow(
    list: List<NamedSkinLayout>,
    s: String?,
    onSelect: (String) -> Unit,
    onCopy: (String) -> Unit = {},
    onDelete: (String) -> Unit = {},
) {
    // Every colour below is read from this skin, so the chips recompose when a different skin is
    // provided.
    val skin = LocalSkin.current
    // Holds the id, not the display name, of the chip whose actions are open, or null when none
    // is. Because it is a single value, opening one chip closes any other. remember keeps it
    // across recompositions only while this row stays in composition.
    var rowOpenName by remember { mutableStateOf<String?>(null) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // An empty list gives an empty row. Chips that share an id are selected and opened
        // together, because every check compares ids.
        list.forEach { layout ->
            val selected = layout.id == s
            val rowOpen = rowOpenName == layout.id
                    // clip comes before background so the fill follows the rounded corners.
                    // combinedClickable comes before padding so the padded area also takes
                    // touches.
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) {
                                    // A selected chip is filled with the accent at 18% alpha, and
                                    // its label uses the full accent.
                                    skin.accent.copy(alpha = 0.18f)
                                } else {
                                    skin.keyFill
                                },
                            )
                            .combinedClickable(
                                onClick = {
                                    rowOpenName = null
                                    onSelect(layout.id)
                                },
                                onLongClick = {
                                    rowOpenName =
                                        if (rowOpenName == layout.id) {
                                            // Long-pressing the open chip again closes it. For
                                            // example, if "a" is open, a long press on "a" gives
                                            // null.
                                            null
                                        } else {
                                            // Long-pressing another chip moves the open state to
                                            // it. For example, with "a" open, a long press on "b"
                                            // gives "b".
                                            layout.id
                                        }
                                },
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = layout.name,
                            color = if (selected) skin.accent else skin.textPrimary,
                            fontSize = 12.sp,
                            fontWeight =
                                if (selected) {
                                    FontWeight.SemiBold
                                } else {
                                    FontWeight.Normal
                                },
                        )
                        // The action row exists only for the open chip, and the spacer separates
                        // it from the name.
                        if (rowOpen) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(text = stringResource(R.string.edit_skin_copy),modifier = Modifier.clickable {
                            // Clears the open state before the callback, so the row is closed
                            // whatever onCopy does to the list.
                            rowOpenName = null
                            onCopy(layout.id)
                        },
                                    color = skin.accent,
                                    fontSize = 10.sp,
                                )
                                // The delete label uses a fixed red instead of a skin colour, so
                                // it looks the same in every skin.
                                Text(text = stringResource(R.string.edit_skin_delete),modifier = Modifier.clickable {
                            // Clears the open state before onDelete, so the state never keeps the
                            // id of a layout that may be removed.
                            rowOpenName = null
                            onDelete(layout.id)
                        },
                                    color = Color(0xFFFF8A80),
                                    fontSize = 10.sp,
                                )
                            }
                        }
                    }
        }
    }
}
