/*
 * Pairs a display title string with the KeyAction it stands for.
 */
package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.KeyAction

data class ActionTemplate(val title: String, val action: KeyAction)
