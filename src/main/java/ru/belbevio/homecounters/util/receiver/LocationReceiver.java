/*
 * Reports to a listener whether location is on each time the system's location providers change,
 * for as long as the activity's lifecycle keeps the receiver registered.
 */
package ru.belbevio.homecounters.util.receiver;

import android.content.Context;
import android.location.LocationManager;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import listener.StateListener;

public final class LocationReceiver extends BaseReceiver {
    private final FragmentActivity activity;
    private final StateListener callback;
    private final LocationManager locationManager;

    public LocationReceiver(FragmentActivity activity, StateListener callback) {
        super(lifecycleOf(activity));

        this.activity = activity;
        this.callback = callback;
        // getSystemService may return null, and every use of locationManager checks for that.
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Lifecycle lifecycleOf(FragmentActivity activity) {
        Lifecycle lifecycle = activity.getLifecycle();

        return lifecycle;
    }

    private final boolean isLocationEnabled() {
        LocationManager locationManager = this.locationManager;

        // Counts as enabled when either the GPS or the network provider is on; for example GPS off
        // with network on yields true.
        return locationManager != null && (
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Override
    public String getAction() {
        return LocationManager.PROVIDERS_CHANGED_ACTION;
    }

    @Override
    public FragmentActivity getActivity() {
        return activity;
    }

    @Override
    public void onActionReceived() {
        // No callback is made without a location manager.
        if (locationManager != null) callback.onStateChanged(isLocationEnabled());
    }
}
