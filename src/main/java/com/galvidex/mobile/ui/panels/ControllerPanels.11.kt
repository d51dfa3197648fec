/*
 * Private helpers write a string or skin into a Compose MutableState, or read a Float State, so
 * composables reading that state recompose after each write.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galvidex.mobile.ui.theme.ControllerSkin

private fun statusPanelSetText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun externalSkinRowSetText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun namedSkinRowSetText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun skinPickerGridSetSkin(value: MutableState<ControllerSkin>, setter: ControllerSkin) { value.value = setter }

/**
 * Reading value during composition subscribes the caller to later changes of that Float.
 */
private fun skinPickerGridReadFloat(state: State<Float>): Float = state.value
