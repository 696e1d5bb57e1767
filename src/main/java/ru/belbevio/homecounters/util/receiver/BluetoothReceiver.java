/*
 * Watches Bluetooth adapter state for a fragment's view and tries to keep the adapter on.
 * Observing starts an enable attempt; each state-change broadcast reports on or off to the
 * listener, and off triggers another attempt.
 */
package ru.belbevio.homecounters.util.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import listener.StateListener;

public final class BluetoothReceiver extends BaseReceiver {
    private final Fragment fragment;
    private final StateListener callback;
    private final Context context;

    public BluetoothReceiver(Fragment fragment, StateListener callback, Context context) {
        super(lifecycleOf(fragment));

        this.fragment = fragment;
        this.callback = callback;
        this.context = context;
    }

    /**
     * getViewLifecycleOwner throws before the fragment's view exists, so construct this only while
     * the view is alive; unregistering follows the view's destruction.
     */
    private static Lifecycle lifecycleOf(Fragment fragment) {
        Lifecycle lifecycle = fragment.getViewLifecycleOwner().getLifecycle();

        return lifecycle;
    }

    private final void enableBluetooth() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means no Bluetooth hardware; enable failures are swallowed.
        boolean adapterIsDisabled = btAdapter != null && !btAdapter.isEnabled();

        if (adapterIsDisabled) {
            try { btAdapter.enable(); } catch (Exception ignored) { }
        }
    }

    @Override
    public String getAction() {
        return BluetoothAdapter.ACTION_STATE_CHANGED;
    }

    @Override
    public FragmentActivity getActivity() {
        FragmentActivity activity = fragment.requireActivity();

        return activity;
    }

    @Override
    public void observe() {
        super.observe();

        enableBluetooth();
    }

    @Override
    public void onActionReceived() {
        // Reads the current adapter state, not intent extras; transitional states such as turning
        // on fall through without a callback.
        int adapterState = BluetoothAdapter.getDefaultAdapter().getState();

        switch (adapterState) {
            case BluetoothAdapter.STATE_ON:
                callback.onStateChanged(true);
                break;

            case BluetoothAdapter.STATE_OFF:
                enableBluetooth();

                callback.onStateChanged(false);
                break;
        }
    }
}
