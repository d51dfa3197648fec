/*
 * Renders the controller pad in one of two ways: an HTML-spec renderer, or a grid of native
 * Compose key widgets placed from the layout's slots. BrandPad chooses the path and fires the
 * boot-ready and skin-dissolve signals. WidgetBrandPad fits a brand frame inside the safe insets
 * and places each slot from its percentage rect. BrandSlotWidget then picks a widget per slot through
 * resolveKind and wraps the input callbacks so they are gated by interactive. Labels come from the
 * active preset's last binding for a control. They are cleaned, localized through
 * localizeKnownLabel, fall back to per-control string resources, and are capped at eight
 * characters. Icons come from the binding's symbol id or from a SymbolLibrary match on its label.
 */
package com.galvidex.mobile.ui

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.ControlRole
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.WidgetKind
import com.galvidex.mobile.preset.controlRole
import com.galvidex.mobile.preset.isRotaryLike
import com.galvidex.mobile.ui.insets.rememberPadSafeInsets
import com.galvidex.mobile.ui.keys.AnalogStick
import com.galvidex.mobile.ui.keys.BrutalKey
import com.galvidex.mobile.ui.keys.CrossArmIds
import com.galvidex.mobile.ui.keys.CrossWell
import com.galvidex.mobile.ui.keys.GrooveFader
import com.galvidex.mobile.ui.keys.KnobSeat
import com.galvidex.mobile.ui.keys.MicKey
import com.galvidex.mobile.ui.keys.RaisedKey
import com.galvidex.mobile.ui.keys.RubberPill
import com.galvidex.mobile.ui.keys.WellKey
import com.galvidex.mobile.ui.symbols.SymbolLibrary
import com.galvidex.mobile.ui.theme.BrandFrameSpec
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.LocalBrandScale
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.computeBrandFrame

/**
 * Entry point for the pad. Every input reaches the caller only through these callbacks, as
 * ControlId events, knob ticks or stick samples, and nothing here keeps pad state of its own.
 */
@Composable
fun BrandPad(
    state: UiState,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    showLabels: Boolean = true,
    onButtonDown: (ControlId) -> Unit,
    onButtonUp: (ControlId) -> Unit,
    onKnobDelta: (ControlId, Int) -> Unit,
    onKnobClick: (ControlId) -> Unit,
    onStick: (ControlId, Float, Float) -> Unit = { _, _, _ -> },
    onMicStart: () -> Unit = {},
    onMicStop: () -> Unit = {},
    onSkinDissolveStart: () -> Unit = {},
) {
    val skin = LocalSkin.current
    // Exact name comparison: only this one layout name forces the widget path, even when an
    // external skin is loaded or the skin has a spec stage.
    val layoutIsDualSense = state.layout.name == "layout-DUALSENSE"
    // The spec path is taken when an external skin is present or hasSpecStage reports a stage for
    // the current skin id, except for the one layout matched above.
    val useExternalSpecHtml =
        !layoutIsDualSense && (state.externalSkin != null || skin.skin.hasSpecStage())
    // Nullable provider value, so the boot-ready signal is optional; the safe call below skips it
    // when nothing is provided.
    val onPadBootReady = LocalOnPadBootReady.current
    // Signal boot-ready once the pad layer has been composed.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time BrandPad enters composition and not on
        // recomposition.
        onPadBootReady?.invoke()
    }
    // Restart the skin dissolve whenever the skin or its background changes.
    LaunchedEffect(skin.skin, skin.bgTop, skin.bgBottom) {
        // Keyed on the skin id and both background colours, so it runs on first composition and
        // again whenever any of the three changes.
        onSkinDissolveStart()
    }
    // The spec path receives showLabels but not the stick or mic callbacks. The widget path
    // receives those callbacks but not showLabels, so label hiding there depends only on
    // state.showKeyLabels inside displayLabel.
    if (useExternalSpecHtml) {
        SpecHtmlPad(
            state = state,
            modifier = modifier,
            interactive = interactive,
            showLabels = showLabels,
            onButtonDown = onButtonDown,
            onButtonUp = onButtonUp,
            onKnobDelta = onKnobDelta,
            onKnobClick = onKnobClick,
        )
        // Returning here keeps the widget pad from also composing on top of the spec pad.
        return
    }

    WidgetBrandPad(
        state = state,
        modifier = modifier,
        interactive = interactive,
        onButtonDown = onButtonDown,
        onButtonUp = onButtonUp,
        onKnobDelta = onKnobDelta,
        onKnobClick = onKnobClick,
        onStick = onStick,
        onMicStart = onMicStart,
        onMicStop = onMicStop,
    )
}

@Composable
private fun WidgetBrandPad(
    state: UiState,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    onButtonDown: (ControlId) -> Unit,
    onButtonUp: (ControlId) -> Unit,
    onKnobDelta: (ControlId, Int) -> Unit,
    onKnobClick: (ControlId) -> Unit,
    onStick: (ControlId, Float, Float) -> Unit = { _, _, _ -> },
    onMicStart: () -> Unit = {},
    onMicStop: () -> Unit = {},
) {
    // ctx lets displaySymbolId load the symbol catalog, and res supplies the label strings and the
    // locale for displayLabel.
    val ctx = LocalContext.current
    val res = ctx.resources
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Keep the pad art clear of rounded display corners; the frame is fitted inside the insets.
        val ins = rememberPadSafeInsets()
        // Insets are subtracted from the available box, and coerceAtLeast(1.dp) keeps
        // computeBrandFrame from receiving a zero or negative size when the insets exceed the
        // window.
        val slabW = (this.maxWidth - ins.left - ins.right).coerceAtLeast(1.dp)
        val slabH = (this.maxHeight - ins.top - ins.bottom).coerceAtLeast(1.dp)
        // Remembered per slab size, so the frame is recomputed only when the usable area changes,
        // for example on rotation or resize.
        val brand = remember(slabW, slabH) {
            computeBrandFrame(slabW, slabH, BrandFrameSpec.aspect)
        }
        // brand offsets are relative to the inset slab, so the left and top insets are added to
        // turn them into positions within the whole box.
        val offsetX = ins.left + brand.offsetX
        val offsetY = ins.top + brand.offsetY
        // Descendant key widgets read brand.scale through LocalBrandScale, so the art scales with
        // the fitted frame rather than with the raw screen size.
        CompositionLocalProvider(LocalBrandScale provides brand.scale) {
            BrandPadContent(
                state = state,
                originX = offsetX,
                originY = offsetY,
                frame = brand,
                skin = LocalSkin.current,
                density = LocalDensity.current.density,
                resources = res,
                context = ctx,
                interactive = interactive,
                onButtonDown = onButtonDown,
                onButtonUp = onButtonUp,
                onKnobDelta = onKnobDelta,
                onKnobClick = onKnobClick,
                onStick = onStick,
                onMicStart = onMicStart,
                onMicStop = onMicStop,
            )()
        }
    }
}

/**
 * Looks up the four arm ids for an anchor slot through CrossArmIds.forSlot and labels each arm
 * with displayLabel. Each arm therefore follows the same show flag, binding, cleanup, fallback and
 * eight-character rules as an ordinary key.
 */
internal fun crossLabelsFor(
    state: UiState,
    anchor: ControlId,
    res: Resources,
): CrossLabels {
    val arm = CrossArmIds.forSlot(anchor)
    return CrossLabels(
        up = displayLabel(state, arm.up, res),
        down = displayLabel(state, arm.down, res),
        left = displayLabel(state, arm.left, res),
        right = displayLabel(state, arm.right, res),
    )
}

/**
 * Draws a single slot as the widget resolveKind picks for it. The defaults let a caller pass only
 * a slot and a label; every callback is then a no-op and held is false.
 */
@Composable
fun BrandSlotWidget(
    slot: LayoutSlot,
    label: String,
    symbolId: String? = null,
    showIcon: Boolean = true,
    showLabel: Boolean = true,
    held: Boolean = false,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    onButtonDown: (ControlId) -> Unit = {},
    onButtonUp: (ControlId) -> Unit = {},
    onKnobDelta: (ControlId, Int) -> Unit = { _, _ -> },
    onKnobClick: (ControlId) -> Unit = {},
    onStick: (ControlId, Float, Float) -> Unit = { _, _, _ -> },
    onMicStart: () -> Unit = {},
    onMicStop: () -> Unit = {},
    crossLabels: CrossLabels = CrossLabels(),
) {
    val id = slot.controlId
    // This may differ from slot.widgetKind, because resolveKind replaces AUTO and mismatched
    // rotary kinds with a kind derived from the slot's role.
    val kind = resolveKind(slot)
    val tokens = LocalSkin.current
    // C1 on gradient skins always shows its accent face.
    val accentHeld = held || (id == ControlId.C1 && tokens.finish == KeyFinish.GRADIENT)
    // Keys stay inert while the pad is not interactive.
    val down: (ControlId) -> Unit = if (interactive) onButtonDown else ({ _ -> })
    val up: (ControlId) -> Unit = if (interactive) onButtonUp else ({ _ -> })
    // Provides the slot's own haptic setting to whichever widget is drawn, so feedback can differ
    // per slot.
    CompositionLocalProvider(LocalSlotHaptic provides slot.haptic) {
        Box(modifier.fillMaxSize()) {
            when (kind) {
                // The mic callbacks are replaced with no-ops when not interactive, and the widget
                // is also told interactive so it can change its own handling.
                WidgetKind.MIC_KEY -> MicKey(
                    label,
                    held,
                    Modifier.fillMaxSize(),
                    interactive,
                    if (interactive) onMicStart else ({}),
                    if (interactive) onMicStop else ({}),
                )
                // The cross widget takes its arm ids straight from CrossArmIds.forSlot(id), the
                // same lookup crossLabelsFor uses, so the labels and the emitted ControlIds line
                // up arm for arm.
                WidgetKind.CROSS_WELL -> CrossWell(
                    crossLabels.up,
                    crossLabels.down,
                    crossLabels.left,
                    crossLabels.right,
                    Modifier.fillMaxSize(),
                    CrossArmIds.forSlot(id),
                    interactive,
                    down,
                    up,
                )
                // A release is reported as onStick(id, 0f, 0f), a centred sample, so the caller
                // sees the stick return to rest. A stick click is routed through onKnobClick with
                // the stick's own id.
                WidgetKind.ANALOG_STICK -> AnalogStick(
                    label,
                    Modifier.fillMaxSize(),
                    { dx: Float, dy: Float -> if (interactive) onStick(id, dx, dy) },
                    { if (interactive) onStick(id, 0f, 0f) },
                    { if (interactive) onKnobClick(id) },
                    interactive,
                )
                // Faders and knobs both report through onKnobDelta and onKnobClick with the slot's
                // id. Only the knob also receives degreesPerTick, alongside the shared travel
                // value.
                WidgetKind.GROOVE_FADER -> GrooveFader(
                    label,
                    Modifier.fillMaxSize(),
                    onDelta = { delta: Int -> if (interactive) onKnobDelta(id, delta) },
                    onClick = { if (interactive) onKnobClick(id) },
                    interactive = interactive,
                    travel = slot.knobTravel,
                )
                WidgetKind.KNOB_SEAT -> KnobSeat(
                    label,
                    Modifier.fillMaxSize(),
                    onDelta = { delta: Int -> if (interactive) onKnobDelta(id, delta) },
                    onClick = { if (interactive) onKnobClick(id) },
                    enabled = interactive,
                    travel = slot.knobTravel,
                    stepDegrees = slot.knobDegreesPerTick,
                )
                WidgetKind.BRUTAL_CARD -> {
                    val ink = Color(0xFF171614)
                    // Card colour is chosen by control id: TALL and N1 take the skin accent, TOP
                    // and M1 take ink, V3 gets its own fixed colour, and everything else is white.
                    val cardColor = when (id) {
                        ControlId.TALL, ControlId.N1 -> tokens.accent
                        ControlId.V3 -> Color(0xFFFF6B97)
                        ControlId.TOP, ControlId.M1 -> ink
                        else -> Color.White
                    }
                    // Dark text on light cards, accent text on the ink card.
                    val textColor = when (cardColor) {
                        Color.White -> ink
                        ink -> tokens.accent
                        else -> ink
                    }
                    // The subtitle comes from brutalSubtitle and is empty for any id that function
                    // does not list.
                    BrutalKey(
                        label,
                        brutalSubtitle(id),
                        Modifier.fillMaxSize(),
                        cardColor,
                        textColor,
                        interactive,
                        { down(id) },
                        { up(id) },
                    )
                }
                WidgetKind.RUBBER_PILL -> RubberPill(
                    label,
                    Modifier.fillMaxSize(),
                    symbolId,
                    showIcon,
                    showLabel,
                    held,
                    interactive,
                    { down(id) },
                    { up(id) },
                )
                WidgetKind.ROUND_KEY, WidgetKind.TOOL_BLOCK, WidgetKind.RAISED_KEY, WidgetKind.AUTO -> {
                    // The finish alone decides the key style: GRADIENT and SAKURA skins get
                    // WellKey and all other finishes get RaisedKey. Both receive identical
                    // arguments, including tone, shape and accentHeld.
                    if (tokens.finish != KeyFinish.GRADIENT && tokens.finish != KeyFinish.SAKURA) {
                        RaisedKey(
                            label,
                            Modifier.fillMaxSize(),
                            symbolId,
                            showIcon,
                            showLabel,
                            slot.tone,
                            slot.shape,
                            held,
                            accentHeld,
                            interactive,
                            { down(id) },
                            { up(id) },
                        )
                    } else {
                        WellKey(
                            label,
                            Modifier.fillMaxSize(),
                            symbolId,
                            showIcon,
                            showLabel,
                            slot.tone,
                            slot.shape,
                            held,
                            accentHeld,
                            interactive,
                            { down(id) },
                            { up(id) },
                        )
                    }
                }
                WidgetKind.CROSS_SKIP -> Unit
            }
        }
    }
}

/**
 * Picks the widget kind for a slot. A declared kind is kept unless the slot is rotary-like and the
 * kind is not one of the three continuous widgets. In that case a ROTARY role becomes KNOB_SEAT,
 * either fader role becomes GROOVE_FADER, and any other role keeps the declared kind. For example,
 * a rotary-like FADER_V slot declared RAISED_KEY becomes GROOVE_FADER.
 */
fun resolveKind(slot: LayoutSlot): WidgetKind {
    if (slot.widgetKind != WidgetKind.AUTO && slot.widgetKind != WidgetKind.CROSS_SKIP) {
        if (slot.isRotaryLike() && slot.widgetKind !in setOf(
                WidgetKind.KNOB_SEAT,
                WidgetKind.GROOVE_FADER,
                WidgetKind.ANALOG_STICK,
            )
        ) {
            return when (slot.controlRole()) {
                ControlRole.ROTARY -> WidgetKind.KNOB_SEAT
                ControlRole.FADER_H, ControlRole.FADER_V -> WidgetKind.GROOVE_FADER
                else -> slot.widgetKind
            }
        }
        return slot.widgetKind
    }
    // AUTO and CROSS_SKIP slots both reach this role mapping. The when covers every listed role
    // with no else branch, so each role maps to exactly one kind.
    return when (slot.controlRole()) {
        ControlRole.MIC -> WidgetKind.MIC_KEY
        ControlRole.ROTARY -> WidgetKind.KNOB_SEAT
        ControlRole.FADER_H, ControlRole.FADER_V -> WidgetKind.GROOVE_FADER
        ControlRole.ANALOG_STICK -> WidgetKind.ANALOG_STICK
        ControlRole.CROSS_PAD -> WidgetKind.CROSS_WELL
        // A vertical-pill long key becomes TOOL_BLOCK and any other long key becomes RAISED_KEY.
        // BrandSlotWidget draws both kinds with the same RaisedKey or WellKey branch.
        ControlRole.LONG_KEY -> if (slot.shape == KeyShape.PILL_V) WidgetKind.TOOL_BLOCK else WidgetKind.RAISED_KEY
        ControlRole.HOLD_KEY, ControlRole.TAP_KEY -> WidgetKind.RAISED_KEY
    }
}

/**
 * Second line of text on brutal cards; ids not listed get an empty subtitle.
 */
private fun brutalSubtitle(id: ControlId): String = when (id) {
    ControlId.SHORT -> "BRUSH"
    ControlId.TALL -> "ERASER"
    ControlId.V3 -> "BUCKET"
    ControlId.V4 -> "PICKER"
    ControlId.M1 -> "OK"
    else -> ""
}
