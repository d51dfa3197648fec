/*
 * Keeps a context and four state holders from creation and passes them, in field order, to one
 * fixed body on every call.
 */
package com.galvidex.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Forwards to a lambda body compiled into MainActivityKt.
class MainActivityKtExternalSyntheticLambda112(
    val `f$0`: Context,
    val `f$1`: State<*>,
    val `f$2`: MutableState<*>,
    val `f$3`: MutableState<*>,
    val `f$4`: MutableState<*>,
) : Function0<Any?> {
    /**
     * Nothing is cached, so each call reruns the body and returns its result.
     */
    override fun invoke(): Any? = `$r8$lambda$M_8maUEU2AVmqwQ3fhTFjuPaU_Q`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
}
