/*
 * Bundles one key's arguments into a two-argument function, so the key can be drawn again later
 * with exactly the values it was first given.
 */
package com.galvidex.mobile.ui.keys

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone

/**
 * Holds fifteen values, from the key text, tone and shape to its callbacks and its index, count
 * and total. None of them can change after construction.
 */
public final /* synthetic */ class BrandKeysExternalSyntheticLambda15 public constructor(
    private final /* synthetic */ val text: String,
    private final /* synthetic */ val modifier: Modifier,
    private final /* synthetic */ val label: String,
    private final /* synthetic */ val checked: Boolean,
    private final /* synthetic */ val active: Boolean,
    private final /* synthetic */ val tone: KeyTone,
    private final /* synthetic */ val shape: KeyShape,
    private final /* synthetic */ val enabled: Boolean,
    private final /* synthetic */ val pressed: Boolean,
    private final /* synthetic */ val selected: Boolean,
    private final /* synthetic */ val onDown: () -> Unit,
    private final /* synthetic */ val onUp: () -> Unit,
    private final /* synthetic */ val index: Int,
    private final /* synthetic */ val count: Int,
    private final /* synthetic */ val total: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int, or the cast throws. The stored values then go to
     * recomposeBrandKey in declaration order, followed by the two cast arguments.
     */
    public override final fun invoke(p1: Any?, p2: Any?): Any? = recomposeBrandKey(
        text,
        modifier,
        label,
        checked,
        active,
        tone,
        shape,
        enabled,
        pressed,
        selected,
        onDown,
        onUp,
        index,
        count,
        total,
        p1 as Composer,
        p2 as Int,
    )
}
