package com.galvidex.mobile

/** Share sheet export format. */
internal enum class ExportKind { PACK, LAYOUT, SHORTCUTS }
