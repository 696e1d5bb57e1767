package run

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the Capacitor host of MobileHelperPlugin and prints what each call resolves or rejects:
 *   mvn -B test -Dtest=PluginRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class PluginRun {

    @org.junit.After
    fun tearDown() = AppHost.reset()

    @Test
    fun start() {
        // The answers print in call order. Null means the call neither resolved nor rejected.
        PluginHost().runAll().forEach { (call, answer) -> println("$call: $answer") }
    }
}
