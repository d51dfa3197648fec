/*
 * Builds the starting PhoneLayout for a ControllerSkin. of() sends the skin to a private builder,
 * which lists slots through pixelSlot or fractionSlot and hands them to layout(). layout() adds
 * the shared version and aspect. pixelSlot scales 880x406 reference pixels into percents and then
 * delegates to fractionSlot, so every LayoutSlot here is built in fractionSlot, which also picks
 * the knob travel. No state is kept between calls, so each call to of() builds a new PhoneLayout
 * from scratch.
 */
package com.galvidex.mobile.ui.theme

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.preset.KnobTravel
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.WidgetKind

/**
 * The starter layout for each of the ten skins. Slots are given in pixels of an 880x406
 * reference and stored as percents; unused controls get a zero-sized, disabled slot.
 * Knob seats and wheels travel continuously, everything else 0-100.
 */
object SkinLayouts {

    /**
     * The when is the return value and has no else branch, so the compiler requires it to cover
     * every ControllerSkin value. A newly added skin must get a branch here before the code
     * compiles. Each branch calls its builder afresh, so callers can change the returned layout
     * without affecting later calls.
     */
    fun of(skin: ControllerSkin): PhoneLayout = when (skin) {
        ControllerSkin.CLAY -> clay()
        ControllerSkin.CREAM -> cream()
        ControllerSkin.BRAUN -> braun()
        ControllerSkin.BRUTAL -> brutal()
        ControllerSkin.PAPER -> paper()
        ControllerSkin.OBSIDIAN -> obsidian()
        ControllerSkin.RUBBER -> rubber()
        ControllerSkin.SAKURA -> sakura()
        ControllerSkin.WORLD -> world()
        ControllerSkin.VIBE -> vibe()
    }

    /**
     * Horizontal divisor for pixelSlot. Multiplying by 100f first makes the arithmetic Float, so
     * no integer truncation occurs. For example, x = 24 becomes 24 * 100 / 880 ≈ 2.727 percent of
     * the width.
     */
    private const val W = 880f
    /**
     * Vertical divisor, different from W, so a slot that is square in pixels is not square in
     * percents. For example, a 60x60 key gives w ≈ 6.818 and h ≈ 14.778.
     */
    private const val H = 406f

    /**
     * The pixel geometry here also serves CREAM and BRAUN, so editing it changes three skins. Like
     * every builder in this object, it names the same 23 control ids once each, in its own order.
     * UP alone gets a 148x148 CROSS_WELL slot, while DOWN, LEFT and RIGHT are zero-sized, disabled
     * CROSS_SKIP slots. DIAL and KNOB are WHEEL KNOB_SEATs, so they get continuous travel. SCROLL
     * and L1 are GROOVE_FADERs and stay 0-100.
     */
    private fun clay() = layout(
        "skin-CLAY",
        pixelSlot(ControlId.SCROLL, 24, 66, 66, 268, shape = KeyShape.PILL_V, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.TOP, 115, 23, 246, 60, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.L1, 176, 104, 140, 24, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.DIAL, 149, 189, 146, 146, shape = KeyShape.WHEEL, tone = KeyTone.DARK, kind = WidgetKind.KNOB_SEAT),
        pixelSlot(ControlId.KNOB, 359, 91, 134, 134, shape = KeyShape.WHEEL, tone = KeyTone.DARK, kind = WidgetKind.KNOB_SEAT),
        pixelSlot(ControlId.UP, 325, 248, 148, 148, shape = KeyShape.ROUND, tone = KeyTone.DARK, kind = WidgetKind.CROSS_WELL),
        fractionSlot(ControlId.DOWN, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.LEFT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.RIGHT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        pixelSlot(ControlId.C4, 516, 56, 60, 60, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C3, 516, 134, 60, 60, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C2, 516, 210, 60, 60, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C1, 516, 286, 60, 60, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.SHORT, 595, 139, 106, 198, shape = KeyShape.PILL_V, tone = KeyTone.LIGHT, kind = WidgetKind.TOOL_BLOCK),
        pixelSlot(ControlId.TALL, 713, 145, 86, 122, shape = KeyShape.PILL_V, tone = KeyTone.LIGHT, kind = WidgetKind.TOOL_BLOCK),
        pixelSlot(ControlId.PROP, 713, 285, 86, 66, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.TOOL_BLOCK),
        pixelSlot(ControlId.N2, 804, 102, 50, 50, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.N1, 804, 156, 50, 50, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        fractionSlot(ControlId.SIDE, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L2, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.M1, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V3, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V4, 0f, 0f, 0f, 0f, enabled = false),
    )
    /**
     * CREAM and BRAUN call clay() anew and change only the name through copy, so version, aspect
     * and all 23 slots match CLAY exactly. Giving either skin its own geometry means replacing
     * this copy with a full layout call.
     */
    private fun cream() = clay().copy(name = "skin-CREAM")
    private fun braun() = clay().copy(name = "skin-BRAUN")

    /**
     * Unlike CLAY, SCROLL is the WHEEL KNOB_SEAT here and gets continuous travel, while DIAL is a
     * vertical GROOVE_FADER limited to 0-100. DOWN is an enabled RAISED_KEY in the 3x2 grid, even
     * though UP, LEFT and RIGHT are disabled CROSS_SKIP slots. The grid columns start 115 px apart
     * with 106 px keys, leaving 9 px gaps. The right column of five 75 px rows ends at y 390.
     */
    private fun world() = layout("skin-WORLD",
        pixelSlot(ControlId.SCROLL, 36, 36, 152, 152, shape = KeyShape.WHEEL, tone = KeyTone.DARK, kind = WidgetKind.KNOB_SEAT),
        pixelSlot(ControlId.DIAL, 36, 218, 152, 136, shape = KeyShape.PILL_V, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.SHORT, 244, 36, 336, 152, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.TALL, 244, 204, 106, 78, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.V4, 359, 204, 106, 78, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.V3, 474, 204, 106, 78, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.TOP, 244, 292, 106, 78, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.DOWN, 359, 292, 106, 78, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.L2, 474, 292, 106, 78, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.N2, 616, 16, 248, 75, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.N1, 616, 91, 248, 75, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.C2, 616, 166, 248, 75, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.C1, 616, 241, 248, 75, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.M1, 616, 315, 248, 75, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        fractionSlot(ControlId.UP, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.LEFT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.RIGHT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.SIDE, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.PROP, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.KNOB, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C3, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C4, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L1, 0f, 0f, 0f, 0f, enabled = false),
    )

    /**
     * All four direction ids get enabled 64x64 BRUTAL_CARD slots placed as a plus sign around x
     * 104 to 168, rather than a single cross well. KNOB is the only continuous control. Its 132 px
     * width becomes exactly 15 percent (13200 / 880), while its 132 px height becomes about 32.51
     * percent. L1 is a horizontal GROOVE_FADER and stays 0-100.
     */
    private fun brutal() = layout("skin-BRUTAL",
        pixelSlot(ControlId.UP, 104, 60, 64, 64, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.LEFT, 36, 132, 64, 64, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.RIGHT, 172, 132, 64, 64, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.DOWN, 104, 204, 64, 64, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.TOP, 24, 284, 212, 84, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.L1, 262, 58, 276, 84, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.SHORT, 262, 154, 132, 104, shape = KeyShape.PILL_V, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.TALL, 406, 154, 132, 104, shape = KeyShape.PILL_V, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.V3, 262, 270, 132, 104, shape = KeyShape.PILL_V, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.V4, 406, 270, 132, 104, shape = KeyShape.PILL_V, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.KNOB, 668, 88, 132, 132, shape = KeyShape.WHEEL, tone = KeyTone.LIGHT, kind = WidgetKind.KNOB_SEAT),
        pixelSlot(ControlId.N2, 554, 272, 144, 46, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.N1, 712, 272, 144, 46, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.BRUTAL_CARD),
        pixelSlot(ControlId.M1, 554, 326, 302, 46, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.BRUTAL_CARD),
        fractionSlot(ControlId.C1, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C2, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C3, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C4, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.SCROLL, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.SIDE, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.DIAL, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.PROP, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L2, 0f, 0f, 0f, 0f, enabled = false),
    )

    /**
     * Both DIAL and SCROLL are 30x210 vertical GROOVE_FADERs, so neither gets continuous travel in
     * this skin. No slot here is a KNOB_SEAT or WHEEL, so every slot's travel is LIMITED_0_100.
     * The three bottom keys step 114 px apart with 102 px widths.
     */
    private fun paper() = layout("skin-PAPER",
        pixelSlot(ControlId.DIAL, 30, 92, 30, 210, shape = KeyShape.PILL_V, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.SCROLL, 100, 92, 30, 210, shape = KeyShape.PILL_V, tone = KeyTone.LIGHT, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.UP, 326, 94, 128, 128, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.CROSS_WELL),
        fractionSlot(ControlId.DOWN, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.LEFT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.RIGHT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        pixelSlot(ControlId.SHORT, 225, 300, 102, 54, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.TALL, 339, 300, 102, 54, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.V3, 453, 300, 102, 54, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.L1, 576, 80, 280, 48, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.N2, 576, 180, 134, 50, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.N1, 722, 180, 134, 50, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.C1, 576, 238, 134, 50, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.C2, 722, 238, 134, 50, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.M1, 576, 296, 280, 50, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.RAISED_KEY),
        fractionSlot(ControlId.TOP, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.KNOB, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.SIDE, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C3, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C4, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.PROP, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L2, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V4, 0f, 0f, 0f, 0f, enabled = false),
    )

    /**
     * DIAL and the UP cross well are mirrored 176 px squares. DIAL starts 74 px from the left
     * edge, and UP ends at 806, which is 74 px from the right. SCROLL is centred horizontally: 240
     * + 400 = 640, leaving 240 px on each side. C1 to C3 step 52 px with 44 px keys, and C4 is
     * disabled.
     */
    private fun obsidian() = layout("skin-OBSIDIAN",
        pixelSlot(ControlId.DIAL, 74, 96, 176, 176, shape = KeyShape.WHEEL, tone = KeyTone.DARK, kind = WidgetKind.KNOB_SEAT),
        pixelSlot(ControlId.UP, 630, 96, 176, 176, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.CROSS_WELL),
        fractionSlot(ControlId.DOWN, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.LEFT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.RIGHT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        pixelSlot(ControlId.TOP, 376, 88, 128, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RUBBER_PILL),
        pixelSlot(ControlId.SIDE, 376, 156, 128, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RUBBER_PILL),
        pixelSlot(ControlId.SHORT, 376, 224, 128, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RUBBER_PILL),
        pixelSlot(ControlId.SCROLL, 240, 320, 400, 40, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.C1, 30, 322, 44, 44, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C2, 82, 322, 44, 44, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C3, 134, 322, 44, 44, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        fractionSlot(ControlId.C4, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.KNOB, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.N1, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.N2, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.TALL, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V3, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V4, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L1, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L2, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.M1, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.PROP, 0f, 0f, 0f, 0f, enabled = false),
    )

    /**
     * The cross keys follow the same pattern as CLAY, with only UP enabled as a CROSS_WELL. TOP,
     * SIDE and SHORT are stacked 320x56 RUBBER_PILLs with a 64 px pitch. KNOB is the only
     * continuous control. N2, N1 and PROP are 58 px round keys, also on a 64 px pitch, to the
     * right of KNOB.
     */
    private fun rubber() = layout("skin-RUBBER",
        pixelSlot(ControlId.UP, 56, 60, 170, 170, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.CROSS_WELL),
        fractionSlot(ControlId.DOWN, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.LEFT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.RIGHT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        pixelSlot(ControlId.SCROLL, 56, 252, 384, 56, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.TOP, 500, 72, 320, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RUBBER_PILL),
        pixelSlot(ControlId.SIDE, 500, 136, 320, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RUBBER_PILL),
        pixelSlot(ControlId.SHORT, 500, 200, 320, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RUBBER_PILL),
        pixelSlot(ControlId.KNOB, 506, 284, 108, 108, shape = KeyShape.WHEEL, tone = KeyTone.DARK, kind = WidgetKind.KNOB_SEAT),
        pixelSlot(ControlId.N2, 640, 282, 58, 58, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.N1, 704, 282, 58, 58, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.PROP, 768, 282, 58, 58, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        fractionSlot(ControlId.DIAL, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C1, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C2, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C3, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.C4, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.TALL, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V3, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V4, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L1, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L2, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.M1, 0f, 0f, 0f, 0f, enabled = false),
    )

    /**
     * All four direction ids are disabled here, so this skin has no cross control. DIAL is the
     * only continuous control, and SCROLL and L1 are short vertical faders. C1 to C4 form a 2x2
     * grid stepping 96 px across and 94 px down. In the bottom row, N2, N1 and TOP sit 292 px
     * apart, with the smaller SIDE, SHORT and PROP keys placed between N1 and TOP.
     */
    private fun sakura() = layout("skin-SAKURA",
        pixelSlot(ControlId.C1, 90, 76, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C2, 186, 76, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C3, 90, 170, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C4, 186, 170, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.SCROLL, 346, 104, 40, 120, shape = KeyShape.PILL_V, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.L1, 414, 104, 40, 120, shape = KeyShape.PILL_V, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.DIAL, 632, 96, 124, 124, shape = KeyShape.WHEEL, tone = KeyTone.LIGHT, kind = WidgetKind.KNOB_SEAT),
        pixelSlot(ControlId.N2, 110, 272, 76, 76, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.N1, 402, 272, 76, 76, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.TOP, 694, 272, 76, 76, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.SIDE, 486, 282, 52, 52, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.SHORT, 546, 282, 52, 52, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.PROP, 606, 282, 52, 52, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        fractionSlot(ControlId.UP, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.DOWN, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.LEFT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.RIGHT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.TALL, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V3, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V4, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L2, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.M1, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.KNOB, 0f, 0f, 0f, 0f, enabled = false),
    )

    /**
     * SHORT is the only MIC_KEY across these layouts, a dark 168 px round slot. The 3x2 block of
     * 72 px round keys uses a 100 px pitch, and SIDE is the one DARK key in it. KNOB is the only
     * continuous control, and SCROLL is a 300 px horizontal fader. All cross ids, plus DIAL, L1,
     * L2, V3, V4 and N2, are disabled.
     */
    private fun vibe() = layout("skin-VIBE",
        pixelSlot(ControlId.SHORT, 36, 48, 168, 168, shape = KeyShape.ROUND, tone = KeyTone.DARK, kind = WidgetKind.MIC_KEY),
        pixelSlot(ControlId.TOP, 240, 40, 140, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.M1, 400, 40, 140, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.C1, 580, 36, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C2, 680, 36, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C3, 780, 36, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.C4, 580, 130, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.TALL, 680, 130, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.LIGHT, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.SIDE, 780, 130, 72, 72, shape = KeyShape.ROUND, tone = KeyTone.DARK, kind = WidgetKind.ROUND_KEY),
        pixelSlot(ControlId.PROP, 240, 130, 140, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.N1, 400, 130, 140, 56, shape = KeyShape.PILL_H, tone = KeyTone.LIGHT, kind = WidgetKind.RAISED_KEY),
        pixelSlot(ControlId.SCROLL, 240, 220, 300, 56, shape = KeyShape.PILL_H, tone = KeyTone.DARK, kind = WidgetKind.GROOVE_FADER),
        pixelSlot(ControlId.KNOB, 580, 230, 120, 120, shape = KeyShape.WHEEL, tone = KeyTone.DARK, kind = WidgetKind.KNOB_SEAT),
        fractionSlot(ControlId.UP, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.DOWN, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.LEFT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.RIGHT, 0f, 0f, 0f, 0f, kind = WidgetKind.CROSS_SKIP, enabled = false),
        fractionSlot(ControlId.DIAL, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L1, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.L2, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V3, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.V4, 0f, 0f, 0f, 0f, enabled = false),
        fractionSlot(ControlId.N2, 0f, 0f, 0f, 0f, enabled = false),
    )

    /**
     * Every skin shares the same version and aspect; only name and slots differ.
     * slots.toList() keeps the slots in the order they were passed.
     */
    private fun layout(name: String, vararg slots: LayoutSlot) = PhoneLayout(
        version = 10,
        name = name,
        aspect = "19.5:9",
        slots = slots.toList(),
    )

    /** Pixel coords in the 880x406 reference -> percent slot. */
    private fun pixelSlot(
        id: ControlId, x: Int, y: Int, w: Int, h: Int,
        shape: KeyShape = KeyShape.ROUND, tone: KeyTone = KeyTone.DARK,
        kind: WidgetKind = WidgetKind.AUTO, enabled: Boolean = true,
    ) = fractionSlot(id, x * 100f / W, y * 100f / H, w * 100f / W, h * 100f / H, shape, tone, kind, enabled)

    /**
     * Takes percents as given and performs no scaling or range check. Disabled zero-sized slots
     * call it directly for that reason. Travel is CONTINUOUS whenever kind is KNOB_SEAT or shape
     * is WHEEL; any other kind or shape gets LIMITED_0_100. For example, WORLD's SCROLL (WHEEL,
     * KNOB_SEAT) becomes continuous, while its DIAL (PILL_V, GROOVE_FADER) stays 0-100. Disabled
     * slots keep the default ROUND shape, so they are limited unless a KNOB_SEAT kind is passed.
     */
    private fun fractionSlot(
        id: ControlId, left: Float, top: Float, width: Float, height: Float,
        shape: KeyShape = KeyShape.ROUND, tone: KeyTone = KeyTone.DARK,
        kind: WidgetKind = WidgetKind.AUTO, enabled: Boolean = true,
    ) = LayoutSlot(
        controlId = id, l = left, t = top, w = width, h = height,
        shape = shape, tone = tone, enabled = enabled, widgetKind = kind,
        knobTravel = if (kind == WidgetKind.KNOB_SEAT || shape == KeyShape.WHEEL) KnobTravel.CONTINUOUS
        else if (kind == WidgetKind.GROOVE_FADER) KnobTravel.LIMITED_0_100
        else KnobTravel.LIMITED_0_100,
    )
}
