// Stand-in for Firebase Crashlytics, a hosted crash-reporting service that needs the project's
// Firebase app id and keys: it keeps the collection switch and logs recorded exceptions.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(Boolean enabled) {
        // Null means off here; Crashlytics then uses the manifest default.
        collectionEnabled = Boolean.TRUE.equals(enabled);
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled) Log.e("FirebaseCrashlytics", "recorded exception", throwable);
    }
}
