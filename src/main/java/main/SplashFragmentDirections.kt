/*
 * Navigation actions out of the splash screen, each wrapping an action id from the navigation
 * graph with no arguments.
 */
package main

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ru.belbevio.homecounters.R

class SplashFragmentDirections private constructor() {
    companion object {
        fun splashToMeters(): NavDirections = ActionOnlyNavDirections(R.id.splashToMeters)

        fun splashToPermission(): NavDirections = ActionOnlyNavDirections(R.id.splashToPermission)
    }
}
