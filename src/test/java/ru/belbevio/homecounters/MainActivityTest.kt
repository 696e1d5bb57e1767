/*
 * Checks MainActivity's start-up behaviour: the permission gate, the in-app update prompt, the
 * Huawei warning, the return to the splash screen when the account name is removed, and the
 * location-disabled toast. Each test prepares Bluetooth through AppHost.enableBle before
 * launching. Some tests replace Koin bindings with override modules before the activity that reads
 * them is created. Destinations are compared by their navigation resource entry names.
 */
package ru.belbevio.homecounters

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import main.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import ru.belbevio.homecounters.ui.MainActivity
import run.AppHost

class MainActivityTest : AppTest() {

    private fun startOnMeters(): MainActivity = AppHost.launch().get()
        .also { AppHost.waitFor("the meters list") { AppHost.destination(it) == "meters" } }

    @Test
    fun permissionScreenAsksUntilTheScanPermissionsAreGranted() {
        // With permissions withheld, the launch must stop on the "permission" destination.
        AppHost.enableBle(grantPermissions = false)
        val activity = AppHost.launch().get()
        AppHost.waitFor("the permission screen") { AppHost.destination(activity) == "permission" }
        // The request must name exactly MainViewModel.PERMISSIONS in order. Only the granted case
        // also grants them on the shadow application, so later permission checks agree with the
        // result. The result array repeats the same code once per permission.
        fun answer(result: Int) {
            activity.findViewById<View>(R.id.permission_button).performClick()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(MainViewModel.PERMISSIONS.toList(), request.requestedPermissions.toList())
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(AppHost.app).grantPermissions(*MainViewModel.PERMISSIONS)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(MainViewModel.PERMISSIONS.size) { result })
            AppHost.idle()
        }
        // A denial keeps the permission screen; only granting every permission moves on to
        // "meters".
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals("permission", AppHost.destination(activity))
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals("meters", AppHost.destination(activity))
    }

    @Test
    fun anAvailableImmediateUpdateStartsItsFlowAndPlaysAbsenceIsPassedBy() {
        AppHost.enableBle()
        // Replaces the app's Boolean single with true before the first launch, which must still
        // reach the meters list.
        loadKoinModules(module(override = true) { single { true } })
        startOnMeters()

        // The fake reports an immediate update and is bound as AppUpdateManager before a second
        // launch, so that launch consults it; the test passes once the fake shows the immediate
        // flow.
        val fake = FakeAppUpdateManager(AppHost.app).apply { setUpdateAvailable(3317, AppUpdateType.IMMEDIATE) }
        loadKoinModules(module(override = true) { single<AppUpdateManager> { fake } })
        AppHost.launch().get()
        AppHost.waitFor("the update flow") { fake.isImmediateFlowVisible }
    }

    @Test
    fun huaweiWarningShowsOnHuaweiDevicesOnly() {
        AppHost.enableBle()
        startOnMeters()
        // With the default manufacturer no dialog is shown.
        assertEquals(null, AppHost.dialogMessage())

        // The manufacturer is changed before a fresh launch, because the warning is checked when
        // an activity starts.
        ShadowBuild.setManufacturer("HUAWEI")
        AppHost.launch()
        assertEquals(AppHost.app.getString(R.string.text_huawei_warning), AppHost.dialogMessage())
    }

    @Test
    fun removingTheAccountNameBringsTheSplashBack() {
        AppHost.enableBle()
        val activity = startOnMeters()
        val destinations = mutableListOf<String>()
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_nav_host) as NavHostFragment).navController
            .addOnDestinationChangedListener { _, destination, _ -> destinations += activity.resources.getResourceEntryName(destination.id) }
        // The app's default preferences file; writing to it here is what the running activity must
        // react to.
        val preferences = AppHost.app.getSharedPreferences("ru.belbevio.homecounters_preferences", Context.MODE_PRIVATE)

        preferences.edit().putString(MainViewModel.KEY_ACCOUNT_NAME, "user@example.com").commit()
        AppHost.idle()
        assertEquals(listOf("meters"), destinations)

        // Removing the account name must navigate to "splashFragment", the second recorded
        // destination.
        preferences.edit().remove(MainViewModel.KEY_ACCOUNT_NAME).commit()
        AppHost.idle()
        assertEquals("splashFragment", destinations[1])
    }

    @Test
    fun disabledLocationIsToldOnResumeAndOnProviderChanges() {
        AppHost.enableBle()
        val locationManager = AppHost.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers are off before launch, so the check on resume finds location disabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val controller = AppHost.launch()
        assertEquals(AppHost.app.getString(R.string.text_location_disabled), ShadowToast.getTextOfLatestToast())

        // Clearing the toast record means later assertions see only toasts raised after this
        // point.
        ShadowToast.reset()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppHost.idle()
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        AppHost.idle()
        assertEquals(AppHost.app.getString(R.string.text_location_disabled), ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
    }
}
