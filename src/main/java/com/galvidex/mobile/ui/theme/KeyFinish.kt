package com.galvidex.mobile.ui.theme

/** Gombfelület-kidolgozások. */
enum class KeyFinish { GRADIENT, HARD_FLAT, BRUTAL, PAPER, GLASS, RUBBER, SAKURA, FLAT }
