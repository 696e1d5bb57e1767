package bluetooth

import listener.StateListener

/**
 * A StateListener for Bluetooth: the receiver's state change arrives as onBluetoothStateChanged.
 */
interface BluetoothStateListener : StateListener {
    fun onBluetoothStateChanged(isConnected: Boolean)

    /**
     * Routes the generic callback, so implementers write only onBluetoothStateChanged.
     */
    override fun onStateChanged(isEnabled: Boolean) = onBluetoothStateChanged(isEnabled)
}
