/*
 * Draws a horizontally scrolling row of cards, one per external skin record, and highlights the
 * card whose id equals s. A tap clears any shown delete label and reports the card's id through
 * onSelect. A long press toggles a delete label on that card, and tapping the label reports the id
 * through onDelete. Only one id is held in the remembered state, so at most one card shows its
 * label at a time. The row never removes records itself.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.ExperimentalFoundationApi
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
import com.galvidex.mobile.preset.ExternalSkinRecord
import com.galvidex.mobile.ui.theme.LocalSkin

/**
 * onDelete defaults to a no-op, so when a caller omits it, tapping the label only hides it again.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ExternalSkinRow(
    list: List<ExternalSkinRecord>,
    s: String?,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit = {},
) {
    // Colours come from the current skin tokens, so the cards restyle whenever LocalSkin changes.
    val tokens = LocalSkin.current
    // Id of the card whose delete action is shown (long-press toggles it, a tap hides it).
    var deletingId by remember { mutableStateOf<String?>(null) }
    // horizontalScroll lets the cards run past the screen width, and the remembered scroll state
    // keeps the position across recompositions.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cards appear in list order, and every check compares by id, so two records with the same
        // id highlight and toggle together.
        for (record in list) {
            // record.id is a non-null String, so a null s selects no card.
            val isSelected = s == record.id
            val isDeleting = deletingId == record.id
            // Clip comes before background so the fill is rounded, and the click handler comes
            // before padding so the padded area also responds; for example, a long press on card A
            // sets deletingId to A, and a second long press sets it back to null.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) tokens.accent.copy(alpha = 0.18f) else tokens.keyFill)
                    .combinedClickable(
                        onClick = {
                            deletingId = null
                            onSelect(record.id)
                        },
                        onLongClick = {
                            deletingId = if (deletingId == record.id) null else record.id
                        },
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = record.name,
                    color = if (isSelected) tokens.accent else tokens.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
                // A blank author, whether empty or whitespace only, adds no second line.
                if (record.author.isNotBlank()) {
                    Text(
                        text = record.author,
                        color = tokens.textMuted,
                        fontSize = 10.sp,
                    )
                }
                if (isDeleting) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.edit_skin_delete),
                        color = Color(0xFFFF8A80),
                        fontSize = 10.sp,
                        modifier = Modifier.clickable {
                            // The label hides right after reporting, but the card stays until the
                            // caller's list no longer holds that id.
                            onDelete(record.id)
                            deletingId = null
                        },
                    )
                }
            }
        }
    }
}
