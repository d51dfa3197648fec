package com.galvidex.mobile.ui

/**
 * Declaration order fixes each tab's ordinal and the order of entries.
 */
private enum class ShortcutEditorTab { SINGLE, COMBO, MACRO }
