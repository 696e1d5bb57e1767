package listener;

/**
 * Told by a receiver when the state it watches (Bluetooth, location) turns on or off.
 */
public interface StateListener {
    /**
     * Receives the state after the change: true for on.
     */
    void onStateChanged(boolean isEnabled);
}
