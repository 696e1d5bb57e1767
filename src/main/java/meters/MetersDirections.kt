/*
 * Navigation actions from the meters screen to either QR screen, each an action id from the graph
 * with no arguments.
 */
package meters

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ru.belbevio.homecounters.R

class MetersDirections private constructor() {
    companion object {
        fun metersToGoogleQr(): NavDirections = ActionOnlyNavDirections(R.id.metersToGoogleQr)

        fun metersToChinaQr(): NavDirections = ActionOnlyNavDirections(R.id.metersToChinaQr)
    }
}
