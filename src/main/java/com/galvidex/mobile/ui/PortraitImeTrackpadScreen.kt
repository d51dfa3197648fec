/*
 * Builds a portrait screen that stacks a compact trackpad, a scrollable bar of host keys and a
 * single-line text field whose edits become calls to the host. Pointer callbacks pass straight
 * through to TrackpadScreen. Typed text is compared with the previous draft, so only appended text
 * is sent through onInjectImeDelta, and a replacement is sent as backspaces through
 * onPortraitHostKey plus the new tail. Key-bar taps send a token and then call onRefocus. Once the
 * layout counts as portrait, a slightly delayed focus request opens the soft keyboard, and Send or
 * Done clears the field before calling onSendPortraitImeLocal.
 */
package com.galvidex.mobile.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.TrackpadPrefs
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.ui.theme.AccentBlue
import com.galvidex.mobile.ui.theme.PanelBg
import com.galvidex.mobile.ui.theme.SurfaceElevated
import com.galvidex.mobile.ui.theme.TextMuted
import com.galvidex.mobile.ui.theme.TextPrimary
import kotlinx.coroutines.delay

/**
 * Portrait mode: a compact trackpad above a text field whose edits are forwarded to the
 * host, plus a scrollable row of host keys.
 *
 * The text field requests focus shortly after composing in portrait so the phone's
 * keyboard opens right away.
 */
@Composable
fun PortraitImeTrackpadScreen(
    state: UiState,
    prefs: TrackpadPrefs,
    onBack: () -> Unit,
    onMove: (Int, Int) -> Unit,
    onButton: (Int, Boolean) -> Unit,
    onScroll: (Int) -> Unit,
    mouseChannelLabel: String = "—",
    onInjectImeDelta: (String) -> Unit,
    onPortraitHostKey: (String) -> Unit,
    onTickHaptic: () -> Unit = {},
    onRefocus: () -> Unit = {},
    onSendPortraitImeLocal: () -> Unit = {},
) {
    // Holds the field's text as of the last edit; every new edit is diffed against it, so it
    // changes only in onValueChange or when Send or Done clears it.
    var draft by remember { mutableStateOf("") }
    var committed by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Bottom inset of the soft keyboard in pixels; reading it here recomposes the screen as the
    // keyboard shows or hides, which decides the bottom spacer.
    val imeHeight = WindowInsets.ime.getBottom(LocalDensity.current)
    val isBT = state.transportMode == TransportMode.BLUETOOTH

    // Any transport other than Bluetooth gets the Wi-Fi hint text.
    val forwardHint = if (isBT) {
        stringResource(R.string.portrait_ime_bt_hint)
    } else {
        stringResource(R.string.portrait_ime_wifi_hint)
    }

    // Request focus on the text field shortly after entering portrait so the IME opens.
    val configuration = LocalConfiguration.current
    // Counts as portrait when the system says so or when the screen is taller than wide in dp, so
    // 411 wide by 891 high passes even if the orientation is not reported as portrait.
    val isPortraitReady =
        configuration.orientation == Configuration.ORIENTATION_PORTRAIT || configuration.screenHeightDp > configuration.screenWidthDp
    // Keyed on the flag, so the effect restarts each time it flips; leaving portrait cancels any
    // pending delay and returns without focusing.
    LaunchedEffect(isPortraitReady) {
        if (!isPortraitReady) return@LaunchedEffect
        // Waits 40 ms before asking for focus, so the text field is laid out with its
        // focusRequester modifier before the request runs.
        delay(40)
        // requestFocus throws if the requester is not yet attached to a node; runCatching drops
        // that error instead of failing the effect, which just leaves the keyboard closed.
        runCatching {
            focusRequester.requestFocus()
        }
    }

    // imePadding lifts the whole column above the keyboard, so the weighted trackpad gives up
    // height instead of the text field being covered.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PanelBg)
            .imePadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // ── Header: back button + title ───────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                Text("← Back")
            }
            // Matching weighted spacers on both sides centre the title in the space to the right
            // of the back button.
            Spacer(Modifier.weight(1f))
            Text(
                text = stringResource(R.string.portrait_ime_title),
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
        }
        Text(
            text = stringResource(R.string.portrait_ime_hint),
            color = TextMuted,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
        Text(
            text = forwardHint,
            color = TextMuted,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
        Spacer(Modifier.height(8.dp))

        // ── Compact trackpad ─────────────────────────────────────────
        // Weighted so it fills the space left above the key bar.
        TrackpadScreen(
            state = state,
            prefs = prefs,
            onBack = onBack,
            onMove = onMove,
            onButton = onButton,
            onScroll = onScroll,
            onTickHaptic = onTickHaptic,
            hideHeader = true,
            mouseChannelLabel = mouseChannelLabel,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )

        Spacer(Modifier.height(6.dp))

        // ── Key bar ──────────────────────────────────────────────────
        PortraitHostKeyBar(
            onKey = remember(onPortraitHostKey, onRefocus) {
                { key: String ->
                    onPortraitHostKey(key)
                    onRefocus()
                }
            },
        )

        Spacer(Modifier.height(6.dp))

        // ── Text input; edits are forwarded to the host ──────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(SurfaceElevated)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = draft,
                onValueChange = remember(onInjectImeDelta, onPortraitHostKey) {
                    { newValue: String ->
                        val filtered = newValue.replace("\n", "").replace("\r", "")
                        // Appended text is sent as a delta; other non-shrinking edits replace the
                        // host's text from where they differ.
                        when {
                            // Example: draft "hel" becoming "hello" sends only "lo".
                            filtered.length > draft.length && filtered.startsWith(draft) -> {
                                val delta = filtered.substring(draft.length)
                                if (delta.isNotEmpty()) onInjectImeDelta(delta)
                            }

                            // Example: "hello" becoming "hel" sends nothing, yet draft still
                            // becomes "hel" below, so a following "p" sends just "p".
                            filtered.length < draft.length && draft.startsWith(filtered) -> {
                                // Deletions are not forwarded.
                            }

                            // Any other change, such as an autocorrect turning "teh" into "the",
                            // backspaces the host over the old text past the part both share and
                            // sends the new text from there ("he" after two backspaces), but only
                            // when it is non-empty and not shorter than the old draft.
                            filtered != draft && filtered.isNotEmpty() && filtered != draft -> {
                                if (filtered.length >= draft.length) {
                                    // commonPrefixWith counts the leading characters both strings
                                    // share; for "teh" becoming "them" it is 1, so two backspaces
                                    // go out and then "hem".
                                    val shared = filtered.commonPrefixWith(draft).length
                                    repeat(draft.length - shared) { onPortraitHostKey("BACKSPACE") }
                                    onInjectImeDelta(filtered.substring(shared))
                                }
                            }
                        }
                        // Assigned only after the branches above, because each of them measures
                        // the edit against the previous draft.
                        draft = filtered
                        committed = draft
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                textStyle = TextStyle(color = TextPrimary, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(
                    onSend = remember(onSendPortraitImeLocal) { { draft = ""; committed = ""; onSendPortraitImeLocal() } },
                    onDone = remember(onSendPortraitImeLocal) { { draft = ""; committed = ""; onSendPortraitImeLocal() } },
                ),
                singleLine = true,
                cursorBrush = SolidColor(AccentBlue),
                decorationBox = { innerTextField ->
                    if (draft.isEmpty()) {
                        // The placeholder is drawn beneath the inner field only while the draft is
                        // empty.
                        Text(
                            stringResource(R.string.portrait_ime_type_here),
                            color = TextMuted,
                            fontSize = 16.sp,
                        )
                    }
                    innerTextField()
                },
            )
        }

        // ── Small bottom gap while the IME is hidden ─────────────────
        if (imeHeight <= 0) Spacer(Modifier.height(4.dp))
    }
}

// Horizontally scrollable row of host keys; tapping one sends its token.
@Composable
private fun PortraitHostKeyBar(onKey: (String) -> Unit) {
    val del = stringResource(R.string.portrait_key_delete)
    val spc = stringResource(R.string.portrait_key_space)
    val ret = stringResource(R.string.portrait_key_enter)
    val cpy = stringResource(R.string.portrait_key_copy)
    val pst = stringResource(R.string.portrait_key_paste)
    // Each pair is the token passed to onKey and the label drawn on the chip; labels for space,
    // enter, delete, copy and paste come from string resources while the arrows are literal, and
    // list order is the left-to-right order on screen.
    val keys = listOf(
        "SPACE" to spc,
        "ENTER" to ret,
        "BACKSPACE" to del,
        "LEFT" to "←",
        "UP" to "↑",
        "DOWN" to "↓",
        "RIGHT" to "→",
        "COPY" to cpy,
        "PASTE" to pst,
    )
    // horizontalScroll lets the nine chips run past the screen width instead of being squeezed to
    // fit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        keys.forEach { (token, label) ->
            val action = remember(token, onKey) { { onKey(token) } }
            Text(
                text = label,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(SurfaceElevated)
                    .clickable(onClick = action)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = TextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
