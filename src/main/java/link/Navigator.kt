package link

import android.app.Activity
import android.widget.Toast
import ru.belbevio.homecounters.R

/**
 * Tells the user the outcome of an added meter; the activity it is made for shows the message.
 */
class Navigator(activity: Activity) {

    /**
     * Tells the user that the meter of a link or QR code was added.
     */
    fun showSuccess(activity: Activity) {
        // Shown from the activity passed to this call.
        Toast.makeText(activity, R.string.text_meter_added, Toast.LENGTH_SHORT).show()
    }
}
