/*
 * Launches MainActivity from its launcher intent with BLE enabled. It checks that the splash is
 * shown first, that the empty meters list follows, and that later system-bar insets leave
 * navigation on that list.
 */
package ru.belbevio.homecounters

import android.graphics.Insets
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import run.AppHost

class AppStartTest : AppTest() {

    @Test
    fun launcherStartShowsTheSplashThenTheEmptyMetersList() {
        AppHost.enableBle()
        // atStart runs before the first layout, when the splash is sure to still be current.
        val activity = AppHost.launch { assertEquals("splashFragment", AppHost.destination(it)) }.get()

        AppHost.waitFor("the meters list") { AppHost.destination(activity) == "meters" }

        // Bracketed entries are image views' content descriptions, listed in layout order among
        // the visible texts.
        assertEquals(
            listOf(activity.getString(R.string.text_no_meters), "[Add]", "Version 3.3.16", "[Sync]"),
            AppHost.texts(activity.window.decorView)
        )

        // New system bar insets, after the splash has gone, leave the list in place.
        val insets = WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build()
        activity.findViewById<View>(R.id.kitkat_container).dispatchApplyWindowInsets(insets)
        // Two seconds of looper time let any delayed work the insets set off run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("meters", AppHost.destination(activity))
    }
}
