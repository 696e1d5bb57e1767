/*
 * Runs the app's plugin calls through PluginHost and checks each result string. A result is
 * "resolved" with a JSON payload or "rejected" with a message, keyed by method name and scenario
 * label. Calls that open system screens also report the intent they started under "<method>
 * started", checked by a substring naming the activity or action.
 */
package ru.belbevio.homecounters

import org.junit.Assert.assertEquals
import org.junit.Test
import run.PluginHost

class PluginTest : AppTest() {

    @Test
    fun pluginCallsResolveThroughTheCapacitorBridge() {
        val results = PluginHost().runAll()

        assertEquals("resolved {\"SDK_INT\":35}", results["getSDKVersion"])
        assertEquals("resolved {\"isOk\":false}", results["checkGooglePlay"])
        assertEquals("resolved {\"isMIUI\":false}", results["isMIUI"])
        // Without old preferences only privacy_police false is returned; with them, the account
        // name and true come back.
        assertEquals("resolved {\"privacy_police\":false}", results["checkOldPreferences (none)"])
        assertEquals(
            "resolved {\"account_name\":\"user@example.com\",\"privacy_police\":true}",
            results["checkOldPreferences (present)"]
        )
        assertEquals("resolved {\"isDenied\":false}", results["checkBatteryOptimizationDenied"])
        // Called without an argument it resolves with an empty object, and with the camera
        // permission it returns a flag.
        assertEquals("resolved {}", results["shouldShowRequestPermissionRationale (no argument)"])
        assertEquals("resolved {\"shouldShowRequest\":false}", results["shouldShowRequestPermissionRationale (camera)"])
        for (method in listOf("requestBatteryMiUIAutoStart", "requestBatteryOptimisationMiUI", "requestBatteryOptimizationsAll")) {
            assertEquals("resolved {}", results[method])
        }
        assertEquals(true, results["requestBatteryMiUIAutoStart started"]!!.contains("AutoStartManagementActivity"))
        assertEquals(true, results["requestBatteryOptimisationMiUI started"]!!.contains("HiddenAppsConfigActivity"))
        assertEquals(true, results["requestBatteryOptimizationsAll started"]!!.contains("REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"))
        assertEquals(true, results["getEmail started"]!!.contains("CHOOSE_ACCOUNT"))
        assertEquals("resolved {\"email\":\"user@example.com\"}", results["getEmail (OK)"])
        // A cancelled account picker rejects with "Email canceled" instead of resolving.
        assertEquals("rejected Email canceled", results["getEmail (cancelled)"])
    }
}
