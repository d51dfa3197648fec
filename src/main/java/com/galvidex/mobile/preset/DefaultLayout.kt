package com.galvidex.mobile.preset

object DefaultLayout {

    /**
     * Maps left/top onto l/t and always sets enabled to true, so every preset slot
     * starts shown.
     */
    private fun slot(
        id: ControlId,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        shape: KeyShape,
        tone: KeyTone,
    ): LayoutSlot = LayoutSlot(
        controlId = id,
        l = left,
        t = top,
        w = width,
        h = height,
        shape = shape,
        tone = tone,
        enabled = true,
    )

    /**
     * Builds a fresh layout on each call. Arguments per slot are id, left, top, width, height,
     * shape, tone.
     */
    fun phone(): PhoneLayout = PhoneLayout(
        version = 1,
        name = "bc-phone-layout",
        aspect = "19.5:9",
        updatedAt = "2026-11-05T16:33:10.007Z",
        slots = listOf(
            slot(ControlId.TOP, 13f, 6f, 32f, 15f, KeyShape.PILL_H, KeyTone.LIGHT),
            slot(ControlId.C3, 67f, 19f, 5.2f, 11f, KeyShape.ROUND, KeyTone.DARK),
            slot(ControlId.C4, 62f, 5f, 5.2f, 11f, KeyShape.ROUND, KeyTone.DARK),
            slot(ControlId.C1, 68f, 83f, 5.2f, 11f, KeyShape.ROUND, KeyTone.LIGHT),
            slot(ControlId.C2, 58f, 53f, 6f, 14f, KeyShape.ROUND, KeyTone.DARK),
            slot(ControlId.SCROLL, 6f, 21f, 5f, 54f, KeyShape.PILL_V, KeyTone.LIGHT),
            slot(ControlId.L1, 14f, 34f, 6f, 14f, KeyShape.PILL_V, KeyTone.DARK),
            slot(ControlId.L2, 24f, 27f, 6f, 14f, KeyShape.PILL_V, KeyTone.DARK),
            slot(ControlId.KNOB, 35f, 26f, 15f, 34f, KeyShape.WHEEL, KeyTone.DARK),
            slot(ControlId.M1, 68f, 39f, 6f, 28f, KeyShape.PILL_V, KeyTone.DARK),
            slot(ControlId.TALL, 77f, 15f, 6f, 28f, KeyShape.PILL_V, KeyTone.DARK),
            slot(ControlId.SHORT, 86f, 12f, 9f, 43f, KeyShape.PILL_V, KeyTone.LIGHT),
            slot(ControlId.SIDE, 11f, 79f, 6f, 15f, KeyShape.PILL_V, KeyTone.DARK),
            slot(ControlId.DIAL, 19f, 50f, 19f, 43f, KeyShape.WHEEL, KeyTone.DARK),
            slot(ControlId.N2, 48f, 8f, 7f, 16f, KeyShape.ROUND, KeyTone.DARK),
            slot(ControlId.N1, 53f, 21f, 12f, 27f, KeyShape.ROUND, KeyTone.DARK),
            slot(ControlId.PROP, 61f, 73f, 5.2f, 11f, KeyShape.ROUND, KeyTone.LIGHT),
            slot(ControlId.UP, 47f, 60f, 5.5f, 11.5f, KeyShape.ROUND, KeyTone.LIGHT),
            slot(ControlId.LEFT, 42f, 73f, 5.5f, 11.5f, KeyShape.ROUND, KeyTone.LIGHT),
            slot(ControlId.RIGHT, 52f, 72f, 5.5f, 11.5f, KeyShape.ROUND, KeyTone.LIGHT),
            slot(ControlId.DOWN, 47f, 84f, 5.5f, 11.5f, KeyShape.ROUND, KeyTone.LIGHT),
            slot(ControlId.V3, 77f, 50f, 5.8f, 30f, KeyShape.PILL_V, KeyTone.DARK),
            slot(ControlId.V4, 86f, 65f, 9f, 28f, KeyShape.PILL_V, KeyTone.LIGHT),
        ),
    )

    // Extra slots are laid out in a grid of four columns.
    fun blankExtraSlot(id: ControlId, index: Int): LayoutSlot {
        // Example: index 5 gives col 1 and row 1, so the slot sits at (52, 54). A negative index
        // gives a negative col, such as -1 giving an l of 28.
        val col = index % 4
        // Rows have no upper bound, so each further four indices moves t down another 14.
        val row = index / 4
        return LayoutSlot(
            controlId = id,
            l = 40f + col * 12f,
            t = 40f + row * 14f,
            w = 8f,
            h = 12f,
            shape = KeyShape.ROUND,
            tone = KeyTone.LIGHT,
            enabled = true,
            widgetKind = WidgetKind.ROUND_KEY,
        )
    }
}
