/*
 * Runs as a function of a cause, which it ignores, to drop a stale pending profile continuation
 * reference.
 */
package com.galvidex.mobile.hid

import android.bluetooth.BluetoothHidDevice
import kotlinx.coroutines.CancellableContinuation

/** Clears [HidTransport.pendingProfileCont] if it still holds this continuation. */
  internal class GetHidProfileCancelHandler(
      private val transport: HidTransport,
      private val cont: CancellableContinuation<BluetoothHidDevice>,
  ) : (Throwable?) -> Unit {
      override fun invoke(cause: Throwable?) {
          // The identity check means a newer continuation stored by a later request is never
          // cleared here.
          if (transport.pendingProfileCont === cont) {
              transport.pendingProfileCont = null
          }
      }
  }
