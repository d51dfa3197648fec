/*
 * Captures a UiState together with many callbacks, flags and integers as constructor properties,
 * and exposes them as a two-argument function object. When that function is invoked, it forwards
 * every captured value unchanged and in declaration order to controllerScreenContent. It appends
 * its own two arguments after casting them to a Composer and an Int. The properties are read-only,
 * so repeated invocations pass the same captured values each time and only the two call arguments
 * vary.
 */
package com.galvidex.mobile.ui

import androidx.compose.runtime.Composer
import com.galvidex.mobile.UiState

/**
 * The constructor parameters are positional, and their order matches the argument order of the
 * controllerScreenContent call in invoke. Inserting, removing or reordering one here needs the
 * same change in that call. Otherwise values of the same type, such as two () -> Unit callbacks or
 * two Int values, would be swapped without any compile error.
 */
class ControllerScreenLambda45(val state: UiState, val flag1: Boolean, val callback2: () -> Unit, val callback3: () -> Unit, val callback4: () -> Unit, val callback5: () -> Unit, val callback6: () -> Unit, val callback7: (com.galvidex.mobile.CrossDir) -> Unit, val callback8: (com.galvidex.mobile.CrossDir) -> Unit, val callback9: () -> Unit,
                                                 val callback10: () -> Unit, val callback11: (com.galvidex.mobile.CrossDir) -> Unit, val callback12: (androidx.compose.ui.geometry.Offset) -> Unit, val callback13: (Boolean) -> Unit, val callback14: (Float, Float) -> Unit, val callback15: (androidx.compose.ui.geometry.Offset) -> Unit, val callback16: (com.galvidex.mobile.LidMode) -> Unit, val callback17: (Boolean) -> Unit, val callback18: () -> Unit, val callback19: (Int, Boolean) -> Unit,
                                                 val callback20: () -> Unit, val callback21: () -> Unit, val callback22: (Int) -> Unit, val callback23: (Int) -> Unit, val callback24: (com.galvidex.mobile.VerticalDragMode) -> Unit, val callback25: (com.galvidex.mobile.HorizontalDragMode) -> Unit, val callback26: (Float) -> Unit, val callback27: (Float, Float) -> Unit, val callback28: (Float) -> Unit, val callback29: (Float) -> Unit,
                                                 val callback30: (Float) -> Unit, val callback31: () -> Unit, val callback32: (Float) -> Unit, val callback33: () -> Unit, val callback34: () -> Unit, val callback35: () -> Unit, val callback36: () -> Unit, val callback37: () -> Unit, val callback38: () -> Unit, val callback39: () -> Unit,
                                                 val callback40: () -> Unit, val callback41: () -> Unit, val callback42: () -> Unit, val callback43: () -> Unit, val callback44: () -> Unit, val callback45: (Float) -> Unit, val callback46: (Float) -> Unit, val callback47: (Float, Float) -> Unit, val callback48: (Float) -> Unit, val callback49: (Float, Float, Float) -> Unit,
                                                 val callback50: () -> Unit, val callback51: () -> Unit, val callback52: (Float) -> Unit, val callback53: () -> Unit, val callback54: () -> Unit, val callback55: () -> Unit, val callback56: (Float) -> Unit, val callback57: (Float) -> Unit, val callback58: (Float) -> Unit, val callback59: () -> Unit,
                                                 val callback60: () -> Unit, val callback61: (Float) -> Unit, val flag62: Boolean, val callback63: () -> Unit, val value64: Int, val flag65: Boolean, val value66: Int, val value67: Int, val value68: Int, val value69: Int,
                                                 val value70: Int, val value71: Int, val value72: Int, val value73: Int, val value74: Int, val value75: Int, val value76: Int, val value77: Int) : Function2<Any?, Any?, Any?> {
    // The untyped Function2 arguments are cast with as. Passing anything other than a Composer
    // first, or a non-null Int second, throws instead of reaching controllerScreenContent.
    // Whatever that function returns becomes the result of invoke.
    override fun invoke(p1: Any?, p2: Any?): Any? = com.galvidex.mobile.ui.controllerScreenContent(state, flag1,callback2, callback3, callback4, callback5,callback6, callback7, callback8, callback9, callback10, callback11, callback12, callback13, callback14, callback15, callback16,callback17, callback18, callback19, callback20, callback21, callback22,callback23, callback24, callback25, callback26, callback27, callback28, callback29, callback30, callback31, callback32, callback33,callback34, callback35, callback36, callback37, callback38, callback39, callback40, callback41, callback42, callback43, callback44, callback45,callback46, callback47, callback48, callback49, callback50, callback51, callback52, callback53, callback54, callback55, callback56, callback57,callback58, callback59, callback60, callback61, flag62, callback63, value64, flag65,value66, value67, value68, value69, value70, value71, value72, value73, value74, value75, value76, value77,(p1 as Composer),(p2 as Int))
}
