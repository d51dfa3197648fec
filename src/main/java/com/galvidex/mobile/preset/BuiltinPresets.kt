package com.galvidex.mobile.preset

/**
 * Shorthand builders for a single-key action with zero to three modifiers. Modifiers keep argument
 * order.
 */
internal fun ka(label: String, key: Int) =
    KeyAction(keyCodes = listOf(key), label = label)

internal fun ka(label: String, m1: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1), keyCodes = listOf(key), label = label)

internal fun ka(label: String, m1: ModifierKey, m2: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1, m2), keyCodes = listOf(key), label = label)

/**
 * The three-modifier overloads are visible only in this file.
 */
private fun ka(label: String, m1: ModifierKey, m2: ModifierKey, m3: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1, m2, m3), keyCodes = listOf(key), label = label)

/**
 * These kas overloads mirror ka but also set symbolId on the action.
 */
internal fun kas(label: String, symbolId: String, key: Int) =
    KeyAction(keyCodes = listOf(key), label = label, symbolId = symbolId)

internal fun kas(label: String, symbolId: String, m1: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1), keyCodes = listOf(key), label = label, symbolId = symbolId)

internal fun kas(label: String, symbolId: String, m1: ModifierKey, m2: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1, m2), keyCodes = listOf(key), label = label, symbolId = symbolId)

private fun kas(label: String, symbolId: String, m1: ModifierKey, m2: ModifierKey, m3: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1, m2, m3), keyCodes = listOf(key), label = label, symbolId = symbolId)
