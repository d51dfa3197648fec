/*
 * Renders a settings page for haptics, sound effects, panel swipe direction, splash animation and
 * trackpad options, and holds no setting state of its own. Every current value arrives as a
 * parameter and every user choice leaves through a matching callback. A chip or slider therefore
 * changes on screen only after the caller stores the new value and recomposes with it. Most
 * choices are drawn as a row of text chips, and each chip compares its option with the passed-in
 * value to pick its highlight, colour and weight. A header row stays fixed at the top while
 * everything below it scrolls, and the trackpad options are handed to TrackpadSettingsBlock.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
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
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.preset.ExternalSfxRecord
import com.galvidex.mobile.preset.HapticIntensity
import com.galvidex.mobile.preset.TrackpadGestureProfile
import com.galvidex.mobile.preset.TrackpadPrefs
import com.galvidex.mobile.ui.theme.LocalSkin

/**
 * Each value parameter is paired with a callback. A callback is only called from a click or a
 * slider drag, and it fires again even when the clicked option is already selected. onBack is
 * wired straight to the header button, so leaving the screen is up to the caller.
 */
@Composable
fun MoreSettingsScreen(
    intensity: HapticIntensity,
    vibrationSupported: Boolean,
    onPickIntensity: (HapticIntensity) -> Unit,
    onTestHaptic: () -> Unit,
    sfxEnabled: Boolean,
    sfxVolume: Float,
    sfxPackId: String,
    sfxRecords: List<ExternalSfxRecord>,
    onSfxEnabledChange: (Boolean) -> Unit,
    onSfxVolume: (Float) -> Unit,
    onSfxPackId: (String) -> Unit,
    onImportSfxPack: () -> Unit,
    onDeleteSfx: (String) -> Unit,
    onTestSfxTap: () -> Unit,
    onTestSfxTick: () -> Unit,
    invertPanelSwipe: Boolean,
    onInvertPanelSwipe: (Boolean) -> Unit,
    splashEnabled: Boolean,
    onSplashEnabled: (Boolean) -> Unit,
    trackpadPrefs: TrackpadPrefs,
    onTrackpadSensitivity: (Float) -> Unit,
    onTrackpadNaturalScroll: (Boolean) -> Unit,
    onTrackpadGestureProfile: (TrackpadGestureProfile) -> Unit,
    onBack: () -> Unit
) {
    // The skin is read from the composition local when this function composes. Every colour below
    // comes from it except Color.Transparent on unselected chips, so a different skin recolours
    // the whole page.
    val skin = LocalSkin.current
    // This outer column does not scroll, which keeps the header row pinned while the inner column
    // scrolls. The gradient runs from skin.bgTop to skin.bgBottom behind both.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(skin.bgTop, skin.bgBottom)))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onBack) {
                Text(
                    text = stringResource(R.string.action_back),
                    color = skin.accent,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(
                text = stringResource(R.string.edit_more_settings),
                color = skin.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // This Spacer gets its width only from horizontal padding, 28dp on each side, so it is
            // a 56dp empty slot. With SpaceBetween it sits opposite the back button and keeps the
            // title between the two instead of pushed against the right edge.
            Spacer(modifier = Modifier.padding(horizontal = 28.dp))
        }
        Spacer(modifier = Modifier.height(12.dp))

        // spacedBy(16.dp) puts the same gap between every child, including a section title and its
        // own hint. The parts of one section are therefore spaced just as far apart as separate
        // sections.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.edit_haptic),
                color = skin.textMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // On devices without haptic support the intensity choices and test action are not
            // rendered, so intensity cannot be changed from this screen there.
            if (!vibrationSupported) {
                Text(
                    text = stringResource(R.string.edit_haptic_unsupported),
                    color = skin.textMuted,
                    fontSize = 13.sp
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The list order is the on-screen order. The chip equal to intensity is
                    // highlighted; any value outside these four highlights none.
                    listOf(
                        HapticIntensity.OFF to R.string.edit_haptic_off,
                        HapticIntensity.LIGHT to R.string.edit_haptic_light,
                        HapticIntensity.MEDIUM to R.string.edit_haptic_medium,
                        HapticIntensity.STRONG to R.string.edit_haptic_strong
                    ).forEach { (choice, labelRes) ->
                        val selected = intensity == choice
                        // A selected chip gets accent text, SemiBold weight and an accent fill at
                        // 0.18 alpha. clip comes before background and clickable, so both the fill
                        // and the ripple follow the 10dp rounded corners. padding comes after
                        // clickable, so the padded area is tappable too.
                        Text(
                            text = stringResource(labelRes),
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (selected) skin.accent.copy(alpha = 0.18f) else Color.Transparent
                                )
                                .clickable { onPickIntensity(choice) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = if (selected) skin.accent else skin.textMuted,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                    // The test action has no selected state or fill, and it calls onTestHaptic
                    // whatever intensity is highlighted, including OFF.
                    Text(
                        text = stringResource(R.string.edit_haptic_test),
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { onTestHaptic() }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = skin.accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // This hint is part of the supported branch, so it is hidden together with the
                // chips when vibration is unsupported.
                Text(
                    text = stringResource(R.string.edit_haptic_follow_hint),
                    color = skin.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }

            Text(
                text = stringResource(R.string.edit_sfx),
                color = skin.textMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // sfxEnabled is a Boolean and always equals either true or false, so exactly one of
            // the two chips is highlighted. Unlike the haptic row, no value here can leave both
            // chips unhighlighted.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                listOf(
                    true to R.string.edit_sfx_on,
                    false to R.string.edit_sfx_off
                ).forEach { (value, labelRes) ->
                    val selected = sfxEnabled == value
                    Text(
                        text = stringResource(labelRes),
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) skin.accent.copy(alpha = 0.18f) else Color.Transparent
                            )
                            .clickable { onSfxEnabledChange(value) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selected) skin.accent else skin.textMuted,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
                // Both test actions are drawn whatever sfxEnabled is. They call their callbacks
                // even while sound effects are switched off, and what plays then is decided by the
                // caller.
                Text(
                    text = stringResource(R.string.edit_sfx_test_tap),
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onTestSfxTap() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = skin.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = stringResource(R.string.edit_sfx_test_tick),
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onTestSfxTick() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = skin.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(
                text = stringResource(R.string.edit_sfx_volume),
                color = skin.textMuted,
                fontSize = 12.sp
            )
            // onSfxVolume is passed straight as onValueChange, so it is called on every drag step
            // rather than once at the end. The thumb stays at sfxVolume until the caller passes
            // the updated value back. With the 0f..1f range, a drag to the middle of the track
            // reports about 0.5f.
            Slider(
                value = sfxVolume,
                onValueChange = onSfxVolume,
                modifier = Modifier.fillMaxWidth(),
                valueRange = 0f..1f
            )
            Text(
                text = stringResource(R.string.edit_sfx_pack),
                color = skin.textMuted,
                fontSize = 12.sp
            )
            // One row is drawn per record, in list order. A row is highlighted when its id equals
            // sfxPackId, so no row is highlighted if no record has that id, and two rows are
            // highlighted if both share it. An empty list leaves only the pack title, the import
            // action and the hint.
            sfxRecords.forEach { pack ->
                val selected = pack.id == sfxPackId
                // The whole row is the tap target for choosing the pack, and the tap reports the
                // pack's id, not its name.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (selected) skin.accent.copy(alpha = 0.18f) else Color.Transparent
                        )
                        .clickable { onSfxPackId(pack.id) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // ifBlank shows the id when the name is empty or only whitespace. For example,
                    // a record with name "  " and id "pack1" is shown as pack1.
                    Text(
                        text = pack.name.ifBlank { pack.id },
                        color = if (selected) skin.accent else skin.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                    // Delete is offered only for records whose builtin flag is false, and it
                    // reports the id to onDeleteSfx. The screen never changes sfxPackId itself, so
                    // what happens to the selection after the selected pack is deleted is up to
                    // the caller.
                    if (!pack.builtin) {
                        Text(
                            text = stringResource(R.string.edit_sfx_delete),
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { onDeleteSfx(pack.id) }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            color = skin.textMuted,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // Import only triggers the callback. Picking and adding a pack happens in the caller,
            // and the new pack appears here only once it is in sfxRecords.
            Text(
                text = stringResource(R.string.edit_sfx_import),
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onImportSfxPack() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = skin.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.edit_sfx_hint),
                color = skin.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )

            Text(
                text = stringResource(R.string.edit_gesture_section),
                color = skin.textMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The order here is off then on, the reverse of the sound-effect and splash rows. This
            // setting's label and hint are placed below its chips rather than above them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                listOf(
                    false to R.string.edit_invert_panel_swipe_off,
                    true to R.string.edit_invert_panel_swipe_on
                ).forEach { (value, labelRes) ->
                    val selected = invertPanelSwipe == value
                    Text(
                        text = stringResource(labelRes),
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) skin.accent.copy(alpha = 0.18f) else Color.Transparent
                            )
                            .clickable { onInvertPanelSwipe(value) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selected) skin.accent else skin.textMuted,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
            Text(
                text = stringResource(R.string.edit_invert_panel_swipe),
                color = skin.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.edit_invert_panel_swipe_hint),
                color = skin.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )

            Text(
                text = stringResource(R.string.edit_splash_section),
                color = skin.textMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This uses the same Boolean chip pattern as the sound-effect switch, with true
                // first, so one of the two chips is always highlighted.
                listOf(
                    true to R.string.edit_splash_animation_on,
                    false to R.string.edit_splash_animation_off
                ).forEach { (value, labelRes) ->
                    val selected = splashEnabled == value
                    Text(
                        text = stringResource(labelRes),
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) skin.accent.copy(alpha = 0.18f) else Color.Transparent
                            )
                            .clickable { onSplashEnabled(value) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selected) skin.accent else skin.textMuted,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
            Text(
                text = stringResource(R.string.edit_splash_animation_hint),
                color = skin.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )

            // The arguments are passed positionally and bind to the block's parameters by order,
            // so this list must stay in the same order as those parameters.
            TrackpadSettingsBlock(
                trackpadPrefs,
                onTrackpadSensitivity,
                onTrackpadNaturalScroll,
                onTrackpadGestureProfile
            )
            // Together with the column's 16dp spacing before it, this leaves 40dp of empty space
            // below the trackpad block at the bottom of the scroll.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
