package meters

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ru.belbevio.homecounters.R

class DialogHelper(private val activity: AppCompatActivity) {

    /**
     * Asks whether to scan a meter's QR code; [onConfirm] runs when the user agrees.
     */
    fun showScanDialog(onConfirm: () -> Unit) {
        // Cancel only closes the dialog, so onConfirm runs only on the positive button.
        AlertDialog.Builder(activity)
            .setMessage(R.string.text_scan_dialog)
            .setPositiveButton(R.string.text_scan) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
