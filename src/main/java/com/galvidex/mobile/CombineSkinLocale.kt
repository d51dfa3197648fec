/*
 * Nests skin, named skin catalog, locale and the main-skin flag into right-leaning pairs, which
 * buildMetaAndExtras unwraps in the same order.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.NamedSkinCatalog
import com.galvidex.mobile.ui.theme.ControllerSkin

internal val combineSkinLocale: suspend (ControllerSkin, NamedSkinCatalog, AppLocale, Boolean) -> Pair<ControllerSkin, Pair<NamedSkinCatalog, Pair<AppLocale, Boolean>>> =
    { skin, named, locale, mainSkin ->
        skin to (named to (locale to mainSkin))
    }
