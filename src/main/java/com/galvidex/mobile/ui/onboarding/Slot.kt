package com.galvidex.mobile.ui.onboarding

/** Where a step's card sits around its spotlight target. */
internal enum class Slot { Center, LeftOf, RightOf, Above, SideLeft, SideRight }
