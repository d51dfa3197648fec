package com.galvidex.mobile.ui.onboarding

/** Edge a ghost hint is anchored to. */
internal enum class GhostEdge { Left, Right, Bottom }
