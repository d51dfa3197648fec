package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/** The shortcut convention a preset is written for: Ctrl-based or Cmd-based. */
@Serializable
enum class Platform { WINDOWS, MAC }
