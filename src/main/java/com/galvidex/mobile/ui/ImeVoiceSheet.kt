/*
 * Shows a modal dialog where the user types or dictates text and then sends it, hands off to the
 * system speech panel, or cancels. Text state is hoisted: the caller passes the current string in
 * and receives every edit through onTextChange, so the dialog holds no text of its own. Sending is
 * gated on non-blank text in two places, the keyboard Send action and the send button, and onSend
 * takes no argument, so the caller must read the text it already holds. After the first
 * composition, a delayed effect focuses the field and opens the soft keyboard.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.galvidex.mobile.R
import com.galvidex.mobile.ui.theme.LocalSkin

import kotlinx.coroutines.delay

@Composable
fun ImeVoiceSheet(
    text: String,
    onTextChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSend: () -> Unit,
    onSystemSpeech: () -> Unit,
) {
    // Skin tokens supply every colour used here, so restyling the dialog means changing the active
    // skin, not this layout.
    val tokens = LocalSkin.current
    // Remembered so the same requester stays attached to the text field across recompositions; a
    // fresh one each time would never be bound when the launched effect calls it.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Turning off the platform default width lets the column's fraction set the width, for example
    // 94% of a 400dp window gives 376dp. Back presses and outside taps go to onDismiss, just as
    // the cancel button does.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .clip(RoundedCornerShape(18.dp))
                .background(tokens.panelFill)
                .padding(16.dp),
        ) {
            Text(
                stringResource(R.string.ime_voice_title),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                color = tokens.textPrimary,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.mic_to_pc_help),
                fontSize = 12.sp,
                color = tokens.textMuted,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.ime_voice_hint),
                fontSize = 11.sp,
                color = tokens.textMuted.copy(alpha = 0.9f),
                lineHeight = 15.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The fixed 160dp height sits inside the 140dp minimum, so the box stays 160dp tall
            // whatever its content.
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp)
                    .height(160.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(tokens.keyFill)
                    .padding(14.dp)
                    .focusRequester(focusRequester),
                textStyle = TextStyle(color = tokens.textPrimary, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (text.isNotBlank()) onSend() }),
                singleLine = false,
                maxLines = 8,
                cursorBrush = SolidColor(tokens.accent),
                decorationBox = { inner ->
                    if (text.isBlank()) {
                        // Drawn before inner(), so the hint sits beneath the cursor and disappears
                        // once the text holds any non-whitespace character.
                        Text(
                            stringResource(R.string.ime_voice_hint),
                            fontSize = 14.sp,
                            color = tokens.textMuted,
                        )
                    }
                    inner()
                },
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only reports the tap; starting the system speech panel and feeding its result
                // back through the text is left to the caller.
                TextButton(onClick = onSystemSpeech) {
                    Text(
                        stringResource(R.string.speech_system_panel),
                        color = tokens.accent,
                        fontSize = 13.sp,
                    )
                }
                Row {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(R.string.action_cancel), color = tokens.textMuted)
                    }
                    // Disabled while the text is empty or whitespace, matching the check on the
                    // keyboard's Send action.
                    TextButton(onClick = onSend, enabled = text.isNotBlank()) {
                        Text(
                            stringResource(R.string.mic_send_to_pc),
                            color = tokens.accent,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }

    // Focus the field and raise the keyboard shortly after the dialog opens.
    LaunchedEffect(Unit) {
        // The short delay gives the dialog window time to attach the field before focus is
        // requested.
        delay(80)
        // requestFocus throws if the requester is not yet attached to a composed node, so the
        // failure is swallowed instead of crashing. The keyboard is still asked to show either
        // way.
        runCatching { focusRequester.requestFocus() }
        // The controller can be null when no software keyboard is available, in which case nothing
        // is shown.
        keyboardController?.show()
    }
}
