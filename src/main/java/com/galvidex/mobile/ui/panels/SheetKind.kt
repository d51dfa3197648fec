/*
 * Lists four sheet kinds, one of them None.
 */
package com.galvidex.mobile.ui.panels

enum class SheetKind { None, Presets, Status, Edit }
