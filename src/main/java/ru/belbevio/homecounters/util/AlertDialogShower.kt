/*
 * Builds AlertDialogs on the activity and keeps the latest one in a field. Each show dismisses the
 * previous dialog first, and registerLifecycleObserver dismisses the current one on destroy. A
 * dialog without a confirm action has only OK; with one, OK runs it and Cancel just closes.
 */
package ru.belbevio.homecounters.util

import android.os.Build
import android.text.format.DateFormat
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Date
import java.util.Locale
import ru.belbevio.homecounters.R

/**
 * Shows the app's dialogs, one at a time.
 */
class AlertDialogShower(private val activity: AppCompatActivity) {

    private var dialog: AlertDialog? = null

    /** Dismisses the dialog when the activity is destroyed. */
    fun registerLifecycleObserver() {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) dialog?.dismiss()
        })
    }

    /** Shown on Huawei and Honor devices only. */
    fun showHuaweiWarning() {
        // The manufacturer is lowercased with the root locale, so the check ignores the device
        // language; for example "HONOR" matches "honor".
        if (Build.MANUFACTURER.lowercase(Locale.ROOT) in listOf("huawei", "honor")) show(R.string.text_huawei_warning)
    }

    fun showNoValueError() = show(R.string.text_no_value)

    fun showNoTransferError() = show(R.string.text_no_transfer)

    fun showBleStartError() = show(R.string.text_ble_error_start)

    /**
     * The time is formatted with the device's 12- or 24-hour setting and passed as the second
     * argument of text_ble_retry.
     */
    fun showRetryError(text: String, date: Date) =
        show(activity.getString(R.string.text_ble_retry, text, DateFormat.getTimeFormat(activity).format(date)))

    fun showBleRestartError() = show(R.string.text_ble_error_restart)

    /** [onConfirm] runs only when the user confirms; cancelling does nothing. */
    fun showDeleteDialog(onConfirm: () -> Unit) = show(activity.getString(R.string.text_delete_meter), onConfirm)

    private fun show(message: Int) = show(activity.getString(message))

    private fun show(message: String, onConfirm: (() -> Unit)? = null) {
        // Dismissing first keeps at most one dialog on screen before the field points to the new
        // one.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm?.invoke() }
            .apply { if (onConfirm != null) setNegativeButton(android.R.string.cancel, null) }
            .show()
    }
}
