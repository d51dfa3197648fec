package com.galvidex.mobile.ui.symbols

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
 * Grid of the catalog's symbols with a search field and category chips. Tapping a symbol reports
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
    var query by remember { mutableStateOf("") }
    // Null shows every category.
    var category by remember { mutableStateOf<String?>(null) }
    val zh = LocalConfiguration.current.locales[0]?.language == "zh"
    val shown = catalog.symbols.filter { s ->
        (category == null || s.cat == category) &&
            (query.isBlank() || listOf(s.id, s.zh, s.en).plus(s.keywords).any { it.contains(query.trim(), ignoreCase = true) })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.shortcut_symbol_picker)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.shortcut_symbol_search)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    CategoryChip(stringResource(R.string.shortcut_symbol_all), category == null) { category = null }
                    catalog.categories.forEach { c ->
                        CategoryChip(c.zh.ifBlank { c.id }, category == c.id) { category = c.id }
                    }
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(64.dp),
                    modifier = Modifier.heightIn(max = 320.dp),
                ) {
                    items(shown, key = { it.id }) { s ->
                        val selected = s.id == selectedId
                        Column(
                            Modifier
                                .padding(3.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, if (selected) AccentBlue else Color.Transparent, RoundedCornerShape(8.dp))
                                .clickable { onSelect(s.id) }
                                .padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            KeySymbolImage(symbolId = s.id, color = if (selected) AccentBlue else TextPrimary, size = 28.dp)
                            Text(
                                text = if (zh) s.zh.ifBlank { s.en } else s.en.ifBlank { s.zh },
                                color = TextMuted,
                                fontSize = 10.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = doneLabel) },
        dismissButton = { TextButton(onClick = onClearOverride, content = clearLabel) },
    )
}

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
