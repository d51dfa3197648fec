package com.galvidex.mobile.skin

import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.SkinPanelTokens
import com.galvidex.mobile.ui.SpecMotion
import com.galvidex.mobile.preset.ControlId

/**
 * Resolved external bundle for WebView + Compose token application.
 */
data class ExternalSkinRuntime(
    val id: String,
    val name: String,
    val stageUrl: String,
    val packRootUrl: String,
    val motions: Map<ControlId, SpecMotion>,
    val fx: Map<ControlId, SkinFx> = emptyMap(),
    val groups: Map<String, ControlId>,
    val labels: Map<String, ControlId>,
    val panelTokens: SkinPanelTokens,
    val defaultLayout: PhoneLayout? = null,
    val icons: Map<String, ControlId> = emptyMap(),
)
