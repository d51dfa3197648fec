/*
 * Reports a change only when both layouts exist and differ; a null on either side gives false.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.PhoneLayout

internal val isLayoutChanged: suspend (PhoneLayout?, PhoneLayout?) -> Boolean =
    { prev, cur -> prev != null && cur != null && prev != cur }
