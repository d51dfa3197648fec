/*
 * Flattens four nested tuples of screen, skin, locale, voice and external-skin state into a meta
 * slice and a UI extras object. The second and fourth arguments have exactly the shapes that
 * combineSkinLocale and combineExternalSkins return, so changing either helper's nesting means
 * changing the destructuring here. The voice state and the listening-mode flag are merged into the
 * caption fields before they reach the meta slice.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.ExternalSkinRecord
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.NamedSkinCatalog
import com.galvidex.mobile.skin.ExternalSkinRuntime
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.voice.SpeechUiState

/**
 * Captions count as listening when the voice state is listening or listening mode is on. The
 * partial text comes from pttPartial in listening mode and from the voice state otherwise, so
 * listeningMode true with state.listening false still gives listening true and pttPartial as the
 * text.
 */
internal val buildMetaAndExtras: suspend (
    Triple<AppScreen, ControlId, Pair<String, HostTarget>>,
    Pair<ControllerSkin, Pair<NamedSkinCatalog, Pair<AppLocale, Boolean>>>,
    Pair<Triple<SpeechUiState, Boolean, String>, PingerViewModel.HiddenCaptionPrefs>,
    Pair<List<ExternalSkinRecord>, ExternalSkinRuntime>,
) -> Pair<PingerViewModel.MetaSlice, PingerViewModel.UiExtras> = { m, s, h, ext ->
        val (screen, overlay, ipProbe) = m
        val (skin, skinLoc) = s
        val (voice, voiceCtl) = h
        val (externalSkins, runtime) = ext
        val (cat, rest) = skinLoc
        val (loc, mainSkin) = rest
        val (state, listeningMode, pttPartial) = voice
        Pair(
            PingerViewModel.MetaSlice(
                screen = screen,
                overlay = overlay,
                ipProbeLabel = ipProbe.first,
                hostTarget = ipProbe.second,
                hiddenCaptionListening = state.listening || listeningMode,
                hiddenCaptionPartial = if (listeningMode) pttPartial else state.partial,
            ),
            PingerViewModel.UiExtras(
                skin = skin,
                hiddenCaptionListeningMode = listeningMode,
                hiddenCaptionPtTLabel = pttPartial,
                namedSkins = cat,
                locale = loc,
                mainSkin = mainSkin,
                hiddenPersonalWords = voiceCtl.hidden.first,
                hiddenShowTimestamps = voiceCtl.hidden.second,
                hiddenClearOnPtt = voiceCtl.hidden.third,
                showLabels = voiceCtl.showLabels,
                showPresetIcons = voiceCtl.showIcons,
                externalSkins = externalSkins,
                runtime = runtime,
            ),
        )
    }
