package main

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import io.reactivex.Maybe

class MainViewModel(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val appUpdateManager: AppUpdateManager
) : ViewModel() {

    /** Whether an account name is stored; set on each change of it after start(). */
    val authState = MutableLiveData<Boolean>()

    /**
     * Kept in a field because SharedPreferences holds its listeners weakly.
     */
    private val accountListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == KEY_ACCOUNT_NAME) authState.value = prefs.getString(KEY_ACCOUNT_NAME, null) != null
    }

    /**
     * Only later changes are reported: authState has no value until the account key changes.
     */
    fun start() = preferences.registerOnSharedPreferenceChangeListener(accountListener)

    /**
     * Nothing waits for the update step, so there is nothing to go on with.
     */
    fun skipUpdate() {}

    /**
     * Emits the manager and the update info when an immediate update is available; completes
     * when none is, and fails when Play cannot be asked.
     */
    fun requestGoogleUpdate(): Maybe<Pair<AppUpdateManager, AppUpdateInfo>> = Maybe.create { emitter ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener {
                // Any other availability, or an update that cannot be immediate, completes empty.
                if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) emitter.onSuccess(appUpdateManager to it) else emitter.onComplete()
            }
            .addOnFailureListener { emitter.tryOnError(it) }
    }

    /** Whether the permissions that the BLE scan needs are granted. */
    fun hasPermissions(): Boolean = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Unregisters the same instance that start() registered.
     */
    override fun onCleared() = preferences.unregisterOnSharedPreferenceChangeListener(accountListener)

    companion object {
        /** The key and file that MobileHelperPlugin.checkOldPreferences reads too. */
        const val KEY_ACCOUNT_NAME = "account_name"

        // From API level S, scanning needs BLUETOOTH_SCAN as well as fine location.
        val PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}
