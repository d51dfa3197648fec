/*
 * Draws a row of controller skins as small gradient circles with labels, taking colours from the
 * current skin tokens and each chip's preview from SkinCatalog. Selecting, hiding and copying are
 * only reported through callbacks, so the caller owns `selected` and `hidden` and must pass new
 * values for the row to change. The only local state is which chip has its actions open, and
 * tapping a chip or an action closes them. Hidden skins are matched by enum name.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.SkinCatalog
import com.galvidex.mobile.ui.theme.localizedTitle

// Row of skin chips; a long press on a chip shows its copy and hide actions.
@Composable
private fun SkinPickerGrid(
    selected: ControllerSkin,
    selectable: Boolean = true,
    hidden: Set<String> = emptySet(),
    showHidden: Boolean = false,
    onSelect: (ControllerSkin) -> Unit,
    onToggleHidden: (ControllerSkin, Boolean) -> Unit = { _, _ -> },
    onCopy: (ControllerSkin) -> Unit = {}
) {
    val tokens = LocalSkin.current
    // VIBE is always left out, even when showHidden is true. Other skins named in `hidden` are
    // dropped unless showHidden is true.
    val skins = ControllerSkin.entries
        .filter { it != ControllerSkin.VIBE }
        .filter { showHidden || it.name !in hidden }
    // Holds at most one skin, so long-pressing a second chip moves the actions to it. It is
    // remembered without keys, so it survives recomposition.
    var manageFor by remember { mutableStateOf<ControllerSkin?>(null) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        skins.forEach { skin ->
            val preview = SkinCatalog.of(skin)
            // When selectable is false, no chip counts as selected, so none gets the ring, check,
            // accent text or enlargement.
            val isSel = selectable && skin == selected
            // Comes from `hidden` alone, so a hidden skin shown through showHidden still gets the
            // dot suffix and the unhide action.
            val isHidden = skin.name in hidden
            val managing = manageFor == skin
            val label = skin.localizedTitle()
            // Animates toward 1.06 on selection, so a 32dp chip draws at about 33.9dp. Scale only
            // affects drawing, so neighbouring chips do not move.
            val scale by animateFloatAsState(
                targetValue = if (isSel) 1.06f else 1f,
                label = "skinChip"
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        // Screen readers read the localized title here. The check icon has a null
                        // description.
                        contentDescription = label
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Modifier order matters here. The ring is drawn around the full 32dp, then the
                // 2dp padding shrinks the clip, the gradient and the click target to a 28dp inner
                // circle. A tap selects the skin and closes any open actions.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .scale(scale)
                        .border(
                            if (isSel) 1.5.dp else 0.dp,
                            if (isSel) tokens.accent else Color.Transparent,
                            CircleShape
                        )
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    preview.bgTop,
                                    preview.bgBottom
                                )
                            )
                        )
                        .combinedClickable(
                            onClick = {
                                onSelect(skin)
                                manageFor = null
                            },
                            onLongClick = { manageFor = skin }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Tinted with the chip's own preview accent rather than the current tokens, so
                    // it sits against that skin's gradient.
                    if (isSel) {
                        Icon(
                            imageVector = Icons.Outlined.Check,
                            contentDescription = null,
                            tint = preview.accent,
                            modifier = Modifier.size(12.dp)
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                // Three middle dots mark a hidden skin. With one line and an ellipsis, a long
                // label can push the dots out of view.
                Text(
                    text = label + if (isHidden) "\u00b7\u00b7\u00b7" else "",
                    color = if (isSel) tokens.accent else tokens.textMuted,
                    fontSize = 8.sp,
                    fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only the long-pressed chip grows these action lines. Top alignment keeps the
                // other chips level.
                if (managing) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = stringResource(R.string.edit_skin_copy),
                        color = tokens.accent,
                        fontSize = 8.sp,
                        maxLines = 1,
                        modifier = Modifier.clickable {
                            // Reports a copy request without changing the selection.
                            onCopy(skin)
                            manageFor = null
                        }
                    )
                    Text(
                        text = stringResource(if (isHidden) R.string.edit_skin_unhide else R.string.edit_skin_hide),
                        color = tokens.textMuted,
                        fontSize = 8.sp,
                        maxLines = 1,
                        modifier = Modifier.clickable {
                            // Passes the wanted state, true to hide and false to unhide. If
                            // showHidden is false, a hidden chip leaves the row once the caller
                            // updates `hidden`.
                            onToggleHidden(skin, !isHidden)
                            manageFor = null
                        }
                    )
                }
            }
        }
    }
}
