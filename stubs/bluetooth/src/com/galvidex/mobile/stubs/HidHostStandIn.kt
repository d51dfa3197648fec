// Stand-in for the Bluetooth HID host (the computer the phone types into); it is no Bluetooth stack and
// commands no machine. A Robolectric shadow of BluetoothHidDevice: registerApp answers
// onAppStatusChanged(null, true) on the app's executor, a host connects through connect(device) or
// hostConnects(address) (onConnectionStateChanged CONNECTED), and every sendReport is recorded as
// (device, report id, bytes) so a test or the start can decode what the phone typed.
package com.galvidex.mobile.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BluetoothHidDevice::class)
class HidHostStandIn {
    class Report(val device: BluetoothDevice, val id: Int, val data: ByteArray)

    /** Every report the phone sent, in order. */
    val reports = CopyOnWriteArrayList<Report>()
    private val connected = CopyOnWriteArrayList<BluetoothDevice>()
    @Volatile private var callback: BluetoothHidDevice.Callback? = null
    @Volatile private var executor: Executor? = null
    val isRegistered: Boolean get() = callback != null

    @Implementation
    protected fun registerApp(
        sdp: BluetoothHidDeviceAppSdpSettings?,
        inQos: BluetoothHidDeviceAppQosSettings?,
        outQos: BluetoothHidDeviceAppQosSettings?,
        executor: Executor,
        callback: BluetoothHidDevice.Callback,
    ): Boolean {
        this.executor = executor
        this.callback = callback
        executor.execute { callback.onAppStatusChanged(null, true) }
        return true
    }

    @Implementation
    protected fun unregisterApp(): Boolean {
        val cb = callback ?: return false
        connected.toList().forEach { disconnect(it) }
        callback = null
        executor?.execute { cb.onAppStatusChanged(null, false) }
        return true
    }

    @Implementation
    protected fun connect(device: BluetoothDevice): Boolean {
        val cb = callback ?: return false
        connected.addIfAbsent(device)
        executor?.execute { cb.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED) }
        return true
    }

    @Implementation
    protected fun disconnect(device: BluetoothDevice): Boolean {
        if (!connected.remove(device)) return false
        val cb = callback
        executor?.execute { cb?.onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTED) }
        return true
    }

    @Implementation
    protected fun getConnectedDevices(): List<BluetoothDevice> = connected.toList()

    @Implementation
    protected fun getConnectionState(device: BluetoothDevice): Int =
        if (device in connected) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED

    @Implementation
    protected fun sendReport(device: BluetoothDevice, id: Int, data: ByteArray): Boolean {
        if (device !in connected) return false
        reports += Report(device, id, data.copyOf())
        return true
    }

    /** A bonded host named [name] at [address] connects to the phone; false while no app is registered. */
    fun hostConnects(address: String, name: String = "Stand-in host"): Boolean {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device).setName(name)
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setBondedDevices(adapter.bondedDevices + device)
        return connect(device)
    }

    companion object {
        /** The stand-in handed out last, for a start that has no reference to it. */
        @Volatile
        @JvmStatic
        var installed: HidHostStandIn? = null
            private set

        /** Turns the shadowed adapter on and hands out a stand-in HID profile through it. */
        @JvmStatic
        fun install(context: Context): HidHostStandIn {
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            val shadowAdapter = Shadow.extract<ShadowBluetoothAdapter>(adapter)
            shadowAdapter.setEnabled(true)
            val proxy = ReflectionHelpers.callConstructor(
                BluetoothHidDevice::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(BluetoothAdapter::class.java, adapter),
            )
            shadowAdapter.setProfileProxy(BluetoothProfile.HID_DEVICE, proxy)
            return Shadow.extract<HidHostStandIn>(proxy).also { installed = it }
        }
    }
}
