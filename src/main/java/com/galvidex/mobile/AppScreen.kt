/*
 * Eight screen identifiers, and their declaration order fixes each constant's ordinal.
 */
package com.galvidex.mobile

enum class AppScreen {
    CONTROLLER,
    PRESET_EDITOR,
    LAYOUT_EDITOR,
    FULL_KEYBOARD,
    CALC_NUMPAD,
    TRACKPAD,
    PORTRAIT_IME_TRACKPAD,
    MORE_SETTINGS,
}
