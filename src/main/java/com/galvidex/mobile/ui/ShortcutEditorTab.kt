/*
 * The three editor modes: single key, combo and macro.
 */
package com.galvidex.mobile.ui

internal enum class ShortcutEditorTab { SINGLE, COMBO, MACRO }
