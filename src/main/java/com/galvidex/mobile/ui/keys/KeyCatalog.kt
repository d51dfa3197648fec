/*
 * Supplies per-skin lists of key prototypes and builds deduplicated sample slots from a layout.
 * forSkin looks up the skin's finish through SkinCatalog and returns one of five hard-coded
 * families, each built as a new list on every call. skinSamples instead reads enabled slots from a
 * given, gamepad or skin layout, then filters and dedupes them. The two paths share no state and
 * need no call order.
 */
package com.galvidex.mobile.ui.keys

import com.galvidex.mobile.R
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.WidgetKind
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.GamepadLayouts
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.SkinCatalog
import com.galvidex.mobile.ui.theme.SkinLayouts

/** Static catalog of key prototypes. */
object KeyCatalog {

    /**
     * Maps finish to family: BRUTAL and SAKURA each have their own list, PAPER and HARD_FLAT share
     * flat(), and RUBBER and GLASS share softRoundHeavy(). Any other finish falls through to
     * clayFamily(), so a finish not mapped here gets the clay keys.
     */
    fun forSkin(skin: ControllerSkin): List<KeyPrototype> {
        val style = SkinCatalog.of(skin)
        return when (style.finish) {
            KeyFinish.BRUTAL -> brutal()
            KeyFinish.SAKURA -> sakura()
            KeyFinish.PAPER, KeyFinish.HARD_FLAT -> flat()
            KeyFinish.RUBBER, KeyFinish.GLASS -> softRoundHeavy()
            else -> clayFamily()
        }
    }

    /**
     * Build the skin samples gallery from the controller layout (the given one, else the gamepad
     * layout or the skin's default [SkinLayouts] layout): every enabled slot except CROSS_SKIP
     * widgets, extra slots and zero-sized slots, deduped by widget kind, shape, tone, size and
     * control id.
     */
    fun skinSamples(skin: ControllerSkin, gamepad: Boolean = false, layout: PhoneLayout? = null): List<LayoutSlot> {
        // An explicit layout wins even when gamepad is true; the gamepad flag only chooses between
        // the DualSense layout and the skin's own layout when layout is null.
        val source = layout ?: if (gamepad) GamepadLayouts.dualSense() else SkinLayouts.of(skin)
        return source
            .enabledSlots()
            .filter {
                // Width and height must be strictly positive, so negative sizes are dropped along
                // with zero ones.
                it.widgetKind != WidgetKind.CROSS_SKIP &&
                    it.controlId !in ControlId.EXTRA_SLOTS &&
                    it.w > 0f &&
                    it.h > 0f
            }
            .distinctBy {
                // distinctBy keeps the first slot for each key in enabledSlots order. Sizes are
                // rounded to one decimal, so widths 6.84 and 6.8 both format as 6.8 and collapse,
                // while 6.8 and 6.9 stay apart; including controlId keeps look-alike slots for
                // different controls.
                buildString {
                    append(it.widgetKind.name)
                    append('|')
                    append(it.shape.name)
                    append('|')
                    append(it.tone.name)
                    append('|')
                    append("%.1f".format(it.w))
                    append('|')
                    append("%.1f".format(it.h))
                    append('|')
                    append(it.controlId.name)
                }
            }
    }

    /**
     * Fallback family with eight entries. In every family the two positional floats after tone are
     * wPct and hPct, which toSlot copies into the slot size; previewW and previewH size only the
     * preview and are not read by toSlot. No entry in any family sets role, so resolvedRole
     * derives it from the slot.
     */
    private fun clayFamily(): List<KeyPrototype> = listOf(
        KeyPrototype("round", R.string.key_proto_round, WidgetKind.ROUND_KEY, KeyShape.ROUND, KeyTone.LIGHT, 6.8f, 14.8f, previewW = 52f, previewH = 52f),
        KeyPrototype("raised_h", R.string.key_proto_capsule, WidgetKind.RAISED_KEY, KeyShape.PILL_H, KeyTone.LIGHT, 18f, 12f, previewW = 88f, previewH = 40f),
        KeyPrototype("tool", R.string.key_proto_tool, WidgetKind.TOOL_BLOCK, KeyShape.PILL_V, KeyTone.LIGHT, 10.5f, 36f, previewW = 44f, previewH = 72f),
        KeyPrototype("groove_v", R.string.key_proto_groove_v, WidgetKind.GROOVE_FADER, KeyShape.PILL_V, KeyTone.DARK, 7.5f, 40f, previewW = 36f, previewH = 88f),
        KeyPrototype("groove_h", R.string.key_proto_groove_h, WidgetKind.GROOVE_FADER, KeyShape.PILL_H, KeyTone.DARK, 16f, 10f, previewW = 88f, previewH = 36f),
        KeyPrototype("knob", R.string.key_proto_knob, WidgetKind.KNOB_SEAT, KeyShape.WHEEL, KeyTone.DARK, 15f, 32f, previewW = 64f, previewH = 64f),
        KeyPrototype("cross", R.string.key_proto_cross, WidgetKind.CROSS_WELL, KeyShape.ROUND, KeyTone.DARK, 16.8f, 36.5f, previewW = 64f, previewH = 64f),
        KeyPrototype("mic", R.string.key_mic, WidgetKind.MIC_KEY, KeyShape.ROUND, KeyTone.DARK, 12f, 26f, previewW = 56f, previewH = 56f)
    )

    /**
     * Reuses the ids round, groove_h and knob with their own sizes, so an id is unique only within
     * one family, not across the catalog.
     */
    private fun softRoundHeavy(): List<KeyPrototype> = listOf(
        KeyPrototype("round", R.string.key_proto_round, WidgetKind.ROUND_KEY, KeyShape.ROUND, KeyTone.LIGHT, 6.6f, 14.3f, previewW = 52f, previewH = 52f),
        KeyPrototype("pill", R.string.key_proto_pill, WidgetKind.RUBBER_PILL, KeyShape.PILL_H, KeyTone.LIGHT, 28f, 14f, previewW = 96f, previewH = 40f),
        KeyPrototype("groove_h", R.string.key_proto_cap_groove, WidgetKind.GROOVE_FADER, KeyShape.PILL_H, KeyTone.DARK, 36f, 14f, previewW = 96f, previewH = 40f),
        KeyPrototype("knob", R.string.key_proto_knob, WidgetKind.KNOB_SEAT, KeyShape.WHEEL, KeyTone.DARK, 12f, 26f, previewW = 64f, previewH = 64f),
        KeyPrototype("pad", R.string.key_proto_pad, WidgetKind.CROSS_WELL, KeyShape.ROUND, KeyTone.LIGHT, 19f, 42f, previewW = 64f, previewH = 64f)
    )

    /**
     * Has three ROUND_KEY entries told apart only by id, title and size; its knob entry is LIGHT,
     * unlike the DARK knob of the clay family.
     */
    private fun sakura(): List<KeyPrototype> = listOf(
        KeyPrototype("round", R.string.key_proto_round, WidgetKind.ROUND_KEY, KeyShape.ROUND, KeyTone.LIGHT, 8.2f, 17.7f, previewW = 56f, previewH = 56f),
        KeyPrototype("dot", R.string.key_proto_dot, WidgetKind.ROUND_KEY, KeyShape.ROUND, KeyTone.LIGHT, 8.6f, 18.7f, previewW = 56f, previewH = 56f),
        KeyPrototype("groove_v", R.string.key_proto_rail, WidgetKind.GROOVE_FADER, KeyShape.PILL_V, KeyTone.DARK, 4.5f, 30f, previewW = 36f, previewH = 88f),
        KeyPrototype("knob", R.string.key_proto_ring, WidgetKind.KNOB_SEAT, KeyShape.WHEEL, KeyTone.LIGHT, 14f, 30.5f, previewW = 64f, previewH = 64f),
        KeyPrototype("small", R.string.key_proto_small, WidgetKind.ROUND_KEY, KeyShape.ROUND, KeyTone.LIGHT, 5.9f, 12.8f, previewW = 44f, previewH = 44f)
    )

    /**
     * The only family with no ROUND_KEY entry; both cards use BRUTAL_CARD and differ only by
     * shape, size and title.
     */
    private fun brutal(): List<KeyPrototype> = listOf(
        KeyPrototype("card", R.string.key_proto_card, WidgetKind.BRUTAL_CARD, KeyShape.ROUND, KeyTone.LIGHT, 11f, 14f, previewW = 56f, previewH = 48f),
        KeyPrototype("wide", R.string.key_proto_wide, WidgetKind.BRUTAL_CARD, KeyShape.PILL_H, KeyTone.LIGHT, 23f, 16f, previewW = 88f, previewH = 44f),
        KeyPrototype("groove_h", R.string.key_proto_bar, WidgetKind.GROOVE_FADER, KeyShape.PILL_H, KeyTone.DARK, 24f, 12f, previewW = 88f, previewH = 36f),
        KeyPrototype("knob", R.string.key_proto_knob_card, WidgetKind.KNOB_SEAT, KeyShape.WHEEL, KeyTone.LIGHT, 20f, 36f, previewW = 64f, previewH = 64f)
    )

    /**
     * Shared by the PAPER and HARD_FLAT finishes.
     */
    private fun flat(): List<KeyPrototype> = listOf(
        KeyPrototype("round", R.string.key_proto_round, WidgetKind.ROUND_KEY, KeyShape.ROUND, KeyTone.LIGHT, 7f, 14f, previewW = 52f, previewH = 52f),
        KeyPrototype("raised_h", R.string.key_proto_flat_bar, WidgetKind.RAISED_KEY, KeyShape.PILL_H, KeyTone.LIGHT, 16f, 12f, previewW = 88f, previewH = 40f),
        KeyPrototype("groove_v", R.string.key_proto_v_bar, WidgetKind.GROOVE_FADER, KeyShape.PILL_V, KeyTone.DARK, 8f, 40f, previewW = 36f, previewH = 88f),
        KeyPrototype("knob", R.string.key_proto_knob, WidgetKind.KNOB_SEAT, KeyShape.WHEEL, KeyTone.DARK, 12f, 28f, previewW = 56f, previewH = 56f),
        KeyPrototype("cross", R.string.key_proto_cross_short, WidgetKind.CROSS_WELL, KeyShape.ROUND, KeyTone.DARK, 16f, 36f, previewW = 64f, previewH = 64f)
    )
}
