/*
 * Shows the catalog's symbols in a dialog, four to a row, under a scrolling row of category chips
 * that filters them. The chosen category lives only in this composition's remembered state and
 * starts at null, so every category shows again once the dialog leaves the composition and comes
 * back. The highlighted cell follows the caller's selectedId rather than a local pick. A tap on a
 * symbol only calls onSelect, and nothing here closes the dialog. The confirm button calls
 * onDismiss and the dismiss button calls onClearOverride.
 */
package com.galvidex.mobile.ui.symbols

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.ui.theme.AccentBlue
import com.galvidex.mobile.ui.theme.TextMuted
import com.galvidex.mobile.ui.theme.TextPrimary

/**
 * Grid of the catalog's symbols with category chips. Tapping a symbol reports
 * its id through [onSelect]; "Clear" drops the slot's own symbol through [onClearOverride].
 */
@Composable
fun SymbolPickerDialog(
    catalog: SymbolCatalog,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onClearOverride: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Null shows every category.
    var category by remember { mutableStateOf<String?>(null) }
    // Only the first configured locale is checked; any language other than Chinese uses the
    // English symbol names.
    val zh = LocalConfiguration.current.locales[0]?.language == "zh"
    // Recomputed on every recomposition from the current category, so a chip tap refilters at
    // once. With a null category every symbol passes.
    val shown = catalog.symbols.filter { s -> category == null || s.cat == category }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.shortcut_symbol_picker)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips scroll sideways instead of wrapping, so any number of categories fits
                // on one line.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The "All" chip is the only way back to a null category. It shows as selected
                    // exactly when no category is picked.
                    CategoryChip(stringResource(R.string.shortcut_symbol_all), category == null) { category = null }
                    // Category chips always show the Chinese name whatever the locale, and fall
                    // back to the category id when that name is blank.
                    catalog.categories.forEach { c ->
                        CategoryChip(c.zh.ifBlank { c.id }, category == c.id) { category = c.id }
                    }
                }
                // Four symbols a row in a scrolling column (no lazy grid: the dialog measures its
                // text slot's intrinsic size, which lazy layouts do not support).
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    // Rows are built from chunks of four. For example, 10 symbols give rows of 4,
                    // 4 and 2, and the last row is padded with two spacers.
                    shown.chunked(4).forEach { row ->
                        Row {
                            row.forEach { s ->
                                val selected = s.id == selectedId
                                // Clipping comes before the border and the click, so the ripple
                                // and the outline share the rounded shape. The outer padding
                                // leaves a gap between neighbouring cells.
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .padding(3.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .border(1.dp, if (selected) AccentBlue else Color.Transparent, RoundedCornerShape(8.dp))
                                        .clickable { onSelect(s.id) }
                                        .padding(4.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // A selected symbol is drawn in the accent colour, matching
                                    // its border.
                                    KeySymbolImage(symbolId = s.id, color = if (selected) AccentBlue else TextPrimary, size = 28.dp)
                                    // Each name falls back to the other language when blank. In
                                    // Chinese the order is zh then en; otherwise it is en then zh.
                                    Text(
                                        text = if (zh) s.zh.ifBlank { s.en } else s.en.ifBlank { s.zh },
                                        color = TextMuted,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            // Empty cells keep the last row's symbols the same width as the others.
                            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = doneLabel) },
        dismissButton = { TextButton(onClick = onClearOverride, content = clearLabel) },
    )
}

/**
 * A category chip. Being selected changes only its text colour; it has no border or background.
 */
@Composable
private fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (selected) AccentBlue else TextMuted,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}
