/*
 * Exposes device helper calls to the web layer through Capacitor. It covers the Google Play
 * services check, Xiaomi screen detection, battery-optimization status and settings screens,
 * legacy shared preferences, permission rationale, the SDK level and Google account selection.
 * load() caches the context, the PowerManager and the GoogleApiAvailability that later methods
 * read, so it must run before any plugin method. Methods that open a system screen pass a callback
 * name to startActivityForResult; that name must match an @ActivityCallback method, which settles
 * the saved call when the screen returns.
 */
package ru.belbevio.plugin.mobilehelper

import android.accounts.AccountManager
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.app.ActivityCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.common.AccountPicker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Locale

@CapacitorPlugin(name = "MobileHelper")
class MobileHelperPlugin : Plugin() {

    /**
     * Set only in load(); reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    private var powerManager: PowerManager? = null

    private var googleApiAvailability: GoogleApiAvailability? = null

    override fun load() {
        context = getContext()
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        googleApiAvailability = GoogleApiAvailability.getInstance()
    }

    /**
     * Yields false when load() has not run and the instance is null, or when the status code is
     * anything other than SUCCESS, such as SERVICE_MISSING or SERVICE_VERSION_UPDATE_REQUIRED.
     */
    private fun isGooglePlayServicesAvailable(): Boolean {
        return googleApiAvailability
            ?.run {
                isGooglePlayServicesAvailable(activity)
            }
            ?.let { code ->
                code == ConnectionResult.SUCCESS
            }
            ?: false
    }

    @PluginMethod
    fun checkGooglePlay(call: PluginCall) {
        // Any exception thrown during the check becomes a rejection carrying its localized message
        // instead of escaping to the bridge.
        try {
            val isGooglePlayInstalled: Boolean = isGooglePlayServicesAvailable()
            val result: JSObject = JSObject()
            result.put("isOk", isGooglePlayInstalled)
            call.resolve(result)
        } catch (e: Exception) {
            call.reject(e.localizedMessage)
        }
    }

    /**
     * A null intent gives false. Otherwise the result is true only when the package manager finds
     * a matching activity under MATCH_DEFAULT_ONLY, for both action-based and explicit-component
     * intents.
     */
    private fun isIntentResolved(intent: Intent?): Boolean {
        return intent?.let {
            context.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)
        } != null
    }

    // Xiaomi device that exposes any of the MIUI autostart or power settings screens
    private fun checkMIUI(): Boolean {
        // Lowercasing makes "Xiaomi" and "XIAOMI" match alike. The || chain stops at the first
        // screen that resolves, so later probes run only when earlier ones fail.
        return Build.MANUFACTURER.lowercase(Locale.getDefault()) == "xiaomi"
                && (
                    isIntentResolved(
                        Intent("miui.intent.action.OP_AUTO_START")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                    ) ||
                    isIntentResolved(
                        Intent().setComponent(
                            ComponentName(
                                "com.miui.securitycenter",
                                "com.miui.permcenter.autostart.AutoStartManagementActivity"
                            )
                        )
                    ) ||
                    isIntentResolved(
                        Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                    ) ||
                    isIntentResolved(
                        Intent().setComponent(
                            ComponentName(
                                "com.miui.securitycenter",
                                "com.miui.powercenter.PowerSettings"
                            )
                        )
                    )
                )
    }

    @PluginMethod
    fun checkOldPreferences(call: PluginCall) {
        // Reads a preferences file by fixed name, and the same key strings become the keys of the
        // returned object.
        val preferences = "ru.belbevio.homecounters_preferences"
        val PREF_ACCOUNT_NAME = "account_name"
        val PREF_PRIVACY_POLICE = "privacy_police"

        val oldPreferences = context.getSharedPreferences(preferences, Context.MODE_PRIVATE)
        val accountName = oldPreferences.getString(PREF_ACCOUNT_NAME, null)
        // A missing account_name yields null, and a missing privacy flag yields false.
        val privacyPolicePassed = oldPreferences.getBoolean(PREF_PRIVACY_POLICE, false)

        call.resolve(JSObject().also {
            it.put(PREF_ACCOUNT_NAME, accountName)
            it.put(PREF_PRIVACY_POLICE, privacyPolicePassed)
        })
    }

    @PluginMethod
    fun isMIUI(call: PluginCall) {
        call.resolve(JSObject().also {
            it.put("isMIUI", checkMIUI())
        })
    }

    @PluginMethod
    fun checkBatteryOptimizationDenied(call: PluginCall) {
        // The value is the result of isIgnoringBatteryOptimizations, so true means the app is
        // already exempt. It falls back to true when powerManager is null.
        val isDenied: Boolean = powerManager
            ?.isIgnoringBatteryOptimizations(context.packageName)
            ?: true

        call.resolve(JSObject().also {
            it.put("isDenied", isDenied)
        })
    }

    @PluginMethod
    fun requestBatteryMiUIAutoStart(call: PluginCall) {
        val intent = Intent()
        intent.component = ComponentName(
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )
        // Adds a new-task launch flag to the explicit-component intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The callback name string must equal the @ActivityCallback method name exactly, or the
        // result is never delivered.
        startActivityForResult(call, intent, "requestBatteryMiUIAutoStartCallback")
    }

    @ActivityCallback
    private fun requestBatteryMiUIAutoStartCallback(call: PluginCall?, result: ActivityResult) {
        // Without a saved call there is nothing to settle, so the callback does nothing.
        if (call == null) return
        // Resolves with no data whatever the result code, so JavaScript learns only that the
        // screen closed.
        call.resolve(null)
    }

    @PluginMethod
    fun requestBatteryOptimisationMiUI(call: PluginCall) {
        val intent = Intent()
        intent.component = ComponentName(
            "com.miui.powerkeeper",
            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
        )
        // Passes the app's own package name as the "package_name" extra.
        intent.putExtra("package_name", context.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(call, intent, "requestBatteryOptimisationMiUICallback")
    }

    @ActivityCallback
    private fun requestBatteryOptimisationMiUICallback(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        call.resolve(null)
    }

    @PluginMethod
    fun requestBatteryOptimizationsAll(call: PluginCall) {
        // Builds a package URI such as package:com.example.app so the system dialog targets this
        // app only.
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}")
        )
        startActivityForResult(call, intent, "requestBatteryOptimizationsAllCallback")
    }

    @ActivityCallback
    private fun requestBatteryOptimizationsAllCallback(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        call.resolve(null)
    }

    @PluginMethod
    fun shouldShowRequestPermissionRationale(call: PluginCall) {
        val permission = call.getString("permission")
        val result = JSObject()
        // A missing "permission" option resolves an empty object with no shouldShowRequest key.
        if (permission != null) {
            result.put(
                "shouldShowRequest",
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
            )
        }
        call.resolve(result)
    }

    @PluginMethod
    fun getSDKVersion(call: PluginCall) {
        val result = JSObject()
        result.put("SDK_INT", Build.VERSION.SDK_INT)
        call.resolve(result)
    }

    @PluginMethod
    fun getEmail(call: PluginCall) {
        // Limits the chooser to accounts of type "com.google".
        val options =
            AccountPicker.AccountChooserOptions.Builder()
                .setAllowableAccountsTypes(
                    listOf("com.google")
                )
                .build()
        val intent: Intent = AccountPicker.newChooseAccountIntent(options)
        startActivityForResult(call, intent, "getAccountEmailCallback")
    }

    @ActivityCallback
    private fun getAccountEmailCallback(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        if (result.resultCode == Activity.RESULT_OK) {
            // The chosen account's name, used here as the email, arrives in the KEY_ACCOUNT_NAME
            // extra of the returned data.
            val accountEmail = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            if (accountEmail != null) {
                call.resolve(JSObject().also {
                    it.put("email", accountEmail)
                })
            }
        } else {
            // Every non-OK result code rejects, including the user backing out of the chooser.
            call.reject("Email canceled")
        }
    }

}
