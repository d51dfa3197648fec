package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.ExternalSkinRecord
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.NamedSkinCatalog
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.skin.ExternalSkinRuntime
import com.galvidex.mobile.transport.TransportStatus
import com.galvidex.mobile.ui.theme.ControllerSkin

// Nested data holders that group related UI, transport and screen state.
class PingerViewModel(application: Application) : AndroidViewModel(application) {
    /** Screen, held control, toast, host and speech listening state. */
    private data class MetaSlice(
        val screen: AppScreen,
        val held: ControlId?,
        val toast: String,
        val host: HostTarget,
        val speechListening: Boolean,
        val speechPartial: String,
    )

    /** Transport mode, status and address. */
    private data class ModeSlice(
        val mode: TransportMode,
        val transport: TransportStatus,
        val ip: String,
        val port: Int,
    )

    /** Skin, IME, preset, and locale extras. */
    private data class UiExtras(
        val skin: ControllerSkin,
        val showIme: Boolean,
        val imeDraft: String,
        val named: NamedSkinCatalog,
        val locale: AppLocale,
        val dirty: Boolean,
        val hiddenPresets: Set<String> = emptySet(),
        val hiddenSkins: Set<String> = emptySet(),
        val showHidden: Boolean = false,
        val showKeyLabels: Boolean = true,
        val showKeyIcons: Boolean = false,
        val externalSkins: List<ExternalSkinRecord> = emptyList(),
        val externalSkin: ExternalSkinRuntime? = null,
    )
}
