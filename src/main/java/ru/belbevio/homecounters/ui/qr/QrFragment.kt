package ru.belbevio.homecounters.ui.qr

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import backpress.BackPressHandler
import meters.MeterRepository
import org.koin.android.ext.android.inject
import ru.belbevio.homecounters.R

/**
 * The QR screen (destinations googleQr and chinaQr). The camera scanner is a separate app: the
 * screen asks it for a result through an Intent and hands the text to MeterRepository.
 */
class QrFragment : Fragment(R.layout.fragment_qr), BackPressHandler {

    private val meterRepository: MeterRepository by inject()

    private val scanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data?.getStringExtra(EXTRA_SCAN_RESULT)
        if (result.resultCode == Activity.RESULT_OK && text != null) meterRepository.setScanResult(text)
        handleBackPress()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A screen made again after its result arrived does not ask the scanner again.
        if (meterRepository.scanResult != null) return
        try {
            scanner.launch(Intent(ACTION_SCAN))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.text_no_scanner, Toast.LENGTH_SHORT).show()
            handleBackPress()
        }
    }

    override fun canHandleBackPress() = true

    /**
     * Back returns to the meters list; a scan still waiting for the scanner is dropped with the
     * screen. The last result stays until the meters screen resets it before opening this again.
     */
    override fun handleBackPress() {
        findNavController().popBackStack(R.id.meters, false)
    }

    companion object {
        const val ACTION_SCAN = "com.google.zxing.client.android.SCAN"
        const val EXTRA_SCAN_RESULT = "SCAN_RESULT"
    }
}
