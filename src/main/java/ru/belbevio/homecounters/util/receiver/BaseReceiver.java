/*
 * Ties a broadcast receiver to a lifecycle: after observe() adds this object as an observer, the
 * first resume registers a receiver for the action a subclass names, and destroy unregisters it.
 * Matching broadcasts are forwarded to onActionReceived, so subclasses supply only the action, the
 * reaction and the activity used to register.
 */
package ru.belbevio.homecounters.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public abstract class BaseReceiver implements LifecycleObserver {
    private final Lifecycle lifecycle;
    private BroadcastReceiver receiver;

    public BaseReceiver(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    /**
     * Must be called for the lifecycle callbacks below to fire at all; constructing the object
     * alone registers nothing.
     */
    public void observe() {
        lifecycle.addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private final void initReceiver() {
        // Only one receiver is registered; onDestroy unregisters just this one
        if (this.receiver != null) return;

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The filter already limits delivery to this action; this check also skips intents
                // whose action is null.
                if (action != null && action.equals(getAction())) onActionReceived();
            }
        };

        this.receiver = receiver;

        registerReceiver();
    }

    private final void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getAction());

        getActivity().registerReceiver(receiver, intentFilter);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private final void onDestroy() {
        BroadcastReceiver receiver = this.receiver;

        // Unregistering goes through getActivity, so it must return the same activity that was
        // used to register.
        if (receiver != null) getActivity().unregisterReceiver(receiver);
    }

    public abstract String getAction();
    public abstract void onActionReceived();
    public abstract FragmentActivity getActivity();
}
