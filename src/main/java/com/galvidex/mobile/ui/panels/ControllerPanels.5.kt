/*
 * Renders the scrollable edit panel as one composable that reads a UiState snapshot and turns
 * every user action into a callback, without changing that state itself. Data flows one way: the
 * display toggles, skin pickers, language row and tiles read fields of state and report the
 * requested value or action upward, so nothing visibly changes until the caller supplies an
 * updated UiState. The only local state is whether the external-skins section is expanded. Colors
 * come from the localSkin composition local, and tile spacing comes from PanelTokens.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.ImportExport
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.PanelTokens
import com.galvidex.mobile.ui.theme.localSkin
import com.galvidex.mobile.ui.theme.localizedTitle

/**
 * Most callbacks default to no-ops so callers can omit them. Only onEditLayout, onEditPreset,
 * onPairing, onSelectSkin, onShare and onImport must be supplied.
 */
@Composable
fun EditPanel(
    state: UiState,
    onEditLayout: () -> Unit,
    onEditPreset: () -> Unit,
    onPairing: () -> Unit,
    onSelectSkin: (ControllerSkin) -> Unit,
    onNamedSkinSelect: (String) -> Unit = {},
    onNamedSkinRename: (String) -> Unit = {},
    onNamedSkinDelete: (String) -> Unit = {},
    onSkinHiddenChange: (ControllerSkin, Boolean) -> Unit = { _, _ -> },
    onSkinOptions: (ControllerSkin) -> Unit = {},
    onExternalSkinSelect: (String) -> Unit = {},
    onExternalSkinDelete: (String) -> Unit = {},
    onAddSkin: () -> Unit = {},
    onShowHiddenItemsChange: (Boolean) -> Unit = {},
    onShowKeyLabelsChange: (Boolean) -> Unit = {},
    onShowKeyIconsChange: (Boolean) -> Unit = {},
    onLocaleChange: (AppLocale) -> Unit = {},
    onFullKeyboard: () -> Unit = {},
    onTrackpad: () -> Unit = {},
    onPortraitIme: () -> Unit = {},
    onNumpad: () -> Unit = {},
    onSpareOne: () -> Unit = {},
    onSpareTwo: () -> Unit = {},
    onMoreSettings: () -> Unit = {},
    onShare: () -> Unit,
    onImport: () -> Unit,
    onExportLayout: () -> Unit = {},
    onExportShortcuts: () -> Unit = {},
    onReplayGuide: () -> Unit = {},
) {
    // Read from the composition local, so every color here follows whatever skin tokens the
    // enclosing theme provides rather than anything in state.
    val tokens = localSkin.current
    // This is the named skin whose id equals activeNamedSkinId. It is null when that id is null or
    // matches no entry, for example an id left pointing at a deleted skin, and the displayed name
    // then falls back as below.
    val layout = state.namedSkins.firstOrNull { it.id == state.activeNamedSkinId }
    // Held with plain remember, so the section returns to collapsed whenever EditPanel leaves
    // composition or the activity is recreated.
    var skinMoreExpanded by remember { mutableStateOf(false) }
    // The whole panel scrolls as a single non-lazy column, so every section is composed at once
    // even when off screen.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.edit_title), color = tokens.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        // Top-row display toggles reflecting the current setting.
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onToggle sends the negation of the current value; with showKeyLabels true the
            // callback receives false. The checked mark only moves once the caller passes back a
            // state with the new value.
            CaptionToggle(
                label = stringResource(R.string.edit_show_labels),
                checked = state.showKeyLabels,
                onToggle = { onShowKeyLabelsChange(!state.showKeyLabels) },
            )
            CaptionToggle(
                label = stringResource(R.string.edit_show_icons),
                checked = state.showKeyIcons,
                onToggle = { onShowKeyIconsChange(!state.showKeyIcons) },
            )
        }

        Spacer(Modifier.height(16.dp))
        // Skins header with a show/hide-hidden toggle; its wording flips with the current state.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.edit_skins), color = tokens.textMuted, fontSize = 11.sp)
            // The same negation pattern applies here: tapping while showHiddenItems is false
            // requests true, and the label switches to the hide wording only after state updates.
            Text(
                text = stringResource(
                    if (state.showHiddenItems) R.string.presets_hide_hidden else R.string.presets_show_hidden
                ),
                modifier = Modifier.clickable { onShowHiddenItemsChange(!state.showHiddenItems) },
                color = tokens.accent,
                fontSize = 11.sp,
            )
        }
        // Name of the currently active skin, shown muted since it is informational.
        Spacer(Modifier.height(4.dp))
        // An active external skin's name takes precedence over the named layout's; otherwise
        // the skin's localized title is shown.
        val chipName = state.externalSkin?.name ?: layout?.name
        // Fallback chain: an external skin named "Retro" shows "Retro" even if a named layout is
        // active. With no external skin, a named layout "Work" shows "Work". With neither, the
        // base skin's localized title is shown.
        val displayName = chipName ?: localizedTitle(state.skin)
        Text(displayName, color = tokens.textMuted, fontSize = 11.sp)

        // Skin picker grid; hidden skins are included according to state.showHiddenItems.
        Spacer(Modifier.height(8.dp))
        // The grid always receives the base skin, even while a named or external skin is active,
        // so it keeps knowing which base entry to mark.
        val activeSkinForGrid = state.skin
        // The base skin counts as active only when neither a named nor an external skin is selected.
        val isBaseSkinActive = state.activeNamedSkinId == null && state.externalSkin == null
        // Selection, hide and options events pass straight through to the caller's callbacks; the
        // grid filters hidden skins using hiddenSkinNames together with showHiddenItems.
        SkinPickerGrid(
            skin = activeSkinForGrid,
            isBaseSkinActive = isBaseSkinActive,
            hiddenSkinNames = state.hiddenSkinNames,
            showHiddenItems = state.showHiddenItems,
            onSelect = onSelectSkin,
            onHiddenChange = onSkinHiddenChange,
            onOptions = onSkinOptions,
        )

        // Collapsible section listing external skins; collapsed by default.
        Spacer(Modifier.height(8.dp))
        // clip comes before clickable so the touch ripple follows the rounded corners. padding
        // comes after clickable so the vertical padding is also part of the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { skinMoreExpanded = !skinMoreExpanded }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(
                    if (skinMoreExpanded) R.string.edit_skin_more_hide else R.string.edit_skin_more
                ),
                color = tokens.accent,
                fontSize = 12.sp,
            )
            // The arrow points up while expanded and down while collapsed, mirroring the text
            // beside it.
            Text(
                text = if (skinMoreExpanded) "▴" else "▾",
                color = tokens.textMuted,
                fontSize = 12.sp,
            )
        }

        // Expanding with an empty externalSkins list shows nothing below the header, because the
        // inner check suppresses the whole block, including its title.
        if (skinMoreExpanded) {
            if (state.externalSkins.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.edit_external_skins), color = tokens.textMuted, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                // activeId is null when no external skin is applied, so no entry is marked active.
                ExternalSkinRow(
                    skins = state.externalSkins,
                    activeId = state.externalSkin?.id,
                    onSelect = onExternalSkinSelect,
                    onDelete = onExternalSkinDelete,
                )
            }
        }

        // Unlike external skins, named skins ignore the expand flag and appear whenever at least
        // one exists.
        if (state.namedSkins.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.edit_named_skins), color = tokens.textMuted, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            NamedSkinRow(
                skins = state.namedSkins,
                activeId = state.activeNamedSkinId,
                onSelect = onNamedSkinSelect,
                onRename = onNamedSkinRename,
                onDelete = onNamedSkinDelete,
            )
        }

        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.edit_language), color = tokens.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // The current locale is passed so the row can mark it, and a choice is reported through
        // onLocaleChange, not applied here.
        LanguageRow(state.locale, onLocaleChange)

        Spacer(Modifier.height(16.dp))
        // Standalone-utility shortcuts.
        Text(stringResource(R.string.edit_standalone), color = tokens.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // Tiles are laid out as rows of two, and weight(1f) on each splits the row width evenly
        // after the column gap.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.tileRowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
                // The full-keyboard tile and the shortcuts tile below share the Keyboard icon and
                // differ only in label.
                EditTile(Modifier.weight(1f), Icons.Outlined.Keyboard, stringResource(R.string.edit_full_keyboard), onFullKeyboard)
                EditTile(Modifier.weight(1f), Icons.Outlined.TouchApp, stringResource(R.string.edit_trackpad), onTrackpad)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
                EditTile(Modifier.weight(1f), Icons.Outlined.Smartphone, stringResource(R.string.edit_portrait_ime), onPortraitIme)
                EditTile(Modifier.weight(1f), Icons.Outlined.Calculate, stringResource(R.string.edit_numpad), onNumpad)
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.edit_detail_section), color = tokens.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // 2-column tile grid, rendered as rows of two tiles.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.tileRowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
                // The layout tile calls onEditLayout and the shortcuts tile calls onEditPreset, so
                // the preset callback is the one behind the shortcuts label.
                EditTile(Modifier.weight(1f), Icons.Outlined.GridView, stringResource(R.string.edit_layout), onEditLayout)
                EditTile(Modifier.weight(1f), Icons.Outlined.Keyboard, stringResource(R.string.edit_shortcuts), onEditPreset)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
                EditTile(Modifier.weight(1f), Icons.Outlined.Bluetooth, stringResource(R.string.edit_pairing), onPairing)
                EditTile(Modifier.weight(1f), Icons.Outlined.Settings, stringResource(R.string.edit_more_settings), onMoreSettings)
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
            // Import and export share one icon. The export tile calls onShare, which is separate
            // from the layout and shortcut export buttons below.
            EditTile(Modifier.weight(1f), Icons.Outlined.ImportExport, stringResource(R.string.edit_import), onImport)
            EditTile(Modifier.weight(1f), Icons.Outlined.ImportExport, stringResource(R.string.edit_export), onShare)
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // enabled is fixed to true, so both export buttons are always tappable regardless of
            // whether a layout or preset exists.
            SoftActionButton(
                label = stringResource(R.string.edit_export_layout),
                onClick = onExportLayout,
                modifier = Modifier.weight(1f),
                enabled = true,
            )
            SoftActionButton(
                label = stringResource(R.string.edit_export_shortcuts),
                onClick = onExportShortcuts,
                modifier = Modifier.weight(1f),
                enabled = true,
            )
        }

        Spacer(Modifier.height(14.dp))
        // This button spans the full width, unlike the paired buttons above, and only forwards the
        // tap to onReplayGuide.
        SoftActionButton(
            label = stringResource(R.string.guide_replay),
            onClick = onReplayGuide,
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
        )

        Spacer(Modifier.height(18.dp))
        // AboutBlock takes no arguments, so it reads nothing from state and always closes the
        // scrolled column.
        AboutBlock()
    }
}
