package ru.belbevio.homecounters

import org.junit.Assert.assertEquals
import org.junit.Test
import run.AppHost

class AppStartTest : AppTest() {

    @Test
    fun launcherStartShowsTheSplashThenTheEmptyMetersList() {
        AppHost.enableBle()
        val activity = AppHost.launch { assertEquals("splashFragment", AppHost.destination(it)) }.get()

        AppHost.waitFor("the meters list") { AppHost.destination(activity) == "meters" }

        assertEquals(
            listOf(activity.getString(R.string.text_no_meters), "[Add]", "Version 3.3.16", "[Sync]"),
            AppHost.texts(activity.window.decorView)
        )
    }
}
