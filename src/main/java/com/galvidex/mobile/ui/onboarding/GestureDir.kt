package com.galvidex.mobile.ui.onboarding

/** Direction of a step's gesture hint. */
internal enum class GestureDir { Left, Right, Up }
