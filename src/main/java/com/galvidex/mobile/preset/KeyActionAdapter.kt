package com.galvidex.mobile.preset

/**
 * Converts a [KeyAction] to the target OS.
 *
 * L'auteur dit "GUI" → on traduit en "Ctrl" si host=Windows.
 */
object KeyActionAdapter {

    /**
     * Adapts [action] (written for [presetPlatform]) to [host].
     */
    fun adapt(
        action: KeyAction,
        presetPlatform: Platform,
        host: HostTarget,
    ): KeyAction {
        // Compared against the host's effective platform, not the host value itself.
        val p = host.effectivePlatform
        if (presetPlatform == p) return action  // no adaptation needed

        // Windows → Mac: Ctrl → GUI (Cmd)
        if (presetPlatform == Platform.WINDOWS && p == Platform.MAC) {
            // Only modifiers are remapped; keys, label, injectText and submitAfter pass through
            // unchanged.
            return action.copy(
                modifiers = action.modifiers.map { it.ctrlToGui() }
            )
        }

        // Mac → Windows: GUI → Ctrl
        if (presetPlatform == Platform.MAC && p == Platform.WINDOWS) {
            return action.copy(
                modifiers = action.modifiers.map { it.guiToCtrl() }
            )
        }

        return action // other combinations: no adaptation
    }

    private fun ModifierKey.ctrlToGui(): ModifierKey = when (this) {
        // Side-less CTRL becomes LEFT_GUI, so mapping back yields LEFT_CTRL and a round trip does
        // not restore CTRL.
        ModifierKey.CTRL, ModifierKey.LEFT_CTRL  -> ModifierKey.LEFT_GUI
        ModifierKey.RIGHT_CTRL                    -> ModifierKey.RIGHT_GUI
        else                                      -> this
    }

    private fun ModifierKey.guiToCtrl(): ModifierKey = when (this) {
        // Side-less GUI likewise collapses to the left-hand Ctrl.
        ModifierKey.GUI, ModifierKey.LEFT_GUI     -> ModifierKey.LEFT_CTRL
        ModifierKey.RIGHT_GUI                     -> ModifierKey.RIGHT_CTRL
        else                                      -> this
    }
}
