package link

import android.app.Activity
import android.widget.Toast
import ru.belbevio.homecounters.R

class Navigator(private val activity: Activity) {

    /**
     * Tells the user that the meter of a link or QR code was added.
     */
    fun showSuccess(activity: Activity = this.activity) {
        Toast.makeText(activity, R.string.text_meter_added, Toast.LENGTH_SHORT).show()
    }
}
