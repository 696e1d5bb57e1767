package run

import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the launcher does and prints what the screen shows:
 *   mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false [-Dpermissions=denied]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {

    @After
    fun tearDown() = AppHost.reset()

    @Test
    fun start() {
        // -Dpermissions=denied starts without the BLE permissions, while the radio and location
        // stay on.
        AppHost.enableBle(grantPermissions = System.getProperty("permissions") != "denied")
        // The first description shows the splash before its first layout.
        val activity = AppHost.launch { println(AppHost.describe(it)) }.get()
        // Printed again once navigation leaves the splash, within the 20 s default.
        AppHost.waitFor("the splash to end") { AppHost.destination(activity) != "splashFragment" }
        println(AppHost.describe(activity))
        val file = File("target/screenshots/app.png")
        if (AppHost.screenshot(activity, file)) println("screenshot: ${file.absolutePath}")
    }
}
