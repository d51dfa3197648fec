package com.galvidex.mobile

import com.galvidex.mobile.preset.NamedSkinCatalog
import com.galvidex.mobile.ui.theme.ControllerSkin

/**
 * The controller skin actually applied to the pad.
 * A saved layout from the catalog owns its skin choice; a bare built-in id
 * is honored only when no active named layout is found.
 */
internal fun effectiveSkinPick(
    effectiveSkinId: String,
    catalog: NamedSkinCatalog,
): ControllerSkin {
    // An activeNamedId with no matching item falls through to the built-in lookup.
    val activeLayout = catalog.activeNamedId
        ?.let { id -> catalog.items.find { it.id == id } }
    // An active saved layout's baseSkin wins over effectiveSkinId.
    if (activeLayout != null) return ControllerSkin.fromName(activeLayout.baseSkin)
    // Unrecognized ids fall back to CLAY.
    return ControllerSkin.resolveBuiltin(effectiveSkinId) ?: ControllerSkin.CLAY
}
