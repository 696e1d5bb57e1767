/*
 * Drives the app with deep links and QR scan results, and checks that a valid meter link adds a
 * user meter. It also checks that a duplicate, a link without a value and a foreign link are
 * refused, each with its own dialog or toast. Each scenario launches MainActivity through AppHost
 * and waits for the "meters" destination before asserting, and it reads stored meters off the main
 * thread through the Koin-provided MeterDao. The QR test goes through the add button, the
 * confirmation dialog, the "chinaQr" screen and a simulated scanner result, so scanned text
 * reaches the same handling as an opened link.
 */
package ru.belbevio.homecounters

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import metersdao.MeterDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import parser.InvalidLinkException
import parser.InvalidQrException
import parser.Validator
import ru.belbevio.homecounters.model.entity.UserMeterInfo
import ru.belbevio.homecounters.ui.MainActivity
import ru.belbevio.homecounters.ui.qr.QrFragment
import run.AppHost

class LinksTest : AppTest() {

    private val kitchen = Validator.link("C4:7C:8D:00:00:05", 1, "Kitchen")

    /**
     * setClass pins the view intent to MainActivity. The helper blocks until navigation reaches
     * "meters", so callers can then assert on the toast or dialog raised while the link was
     * handled.
     */
    private fun open(link: String): MainActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(AppHost.app, MainActivity::class.java)
        return AppHost.launch(intent).get().also { AppHost.waitFor("the meters list") { AppHost.destination(it) == "meters" } }
    }

    /**
     * offMain runs the DAO query away from the main thread and returns its result to the test.
     */
    private fun userMeters() = offMain { koin<MeterDao>().userMeters }

    /**
     * Index of the first visible meter page; after an add, 1 means the list scrolled to the new
     * meter, which comes after the one stored beforehand.
     */
    private fun shownPage(activity: MainActivity) =
        (activity.findViewById<RecyclerView>(R.id.recycler_view).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    @Test
    fun openedLinksAddTheirMeterOrTellWhyNot() {
        AppHost.enableBle()
        // One meter is stored before launch, so the linked meter is expected at index 1 and the
        // final count is 2.
        offMain { koin<MeterDao>().insertUserMeter(UserMeterInfo("C4:7C:8D:00:00:01", 2, null)) }

        val added = open(kitchen)
        AppHost.waitFor("the new meter's page") { shownPage(added) == 1 }
        assertEquals(AppHost.app.getString(R.string.text_meter_added), ShadowToast.getTextOfLatestToast())
        assertEquals(UserMeterInfo("C4:7C:8D:00:00:05", 1, "Kitchen"), userMeters()[1])

        // Opening the same link again must show the no-transfer dialog and store nothing.
        open(kitchen)
        assertEquals(AppHost.app.getString(R.string.text_no_transfer), AppHost.dialogMessage())
        open("https://homecounters.belbevio.ru/meter?type=1")
        assertEquals(AppHost.app.getString(R.string.text_no_value), AppHost.dialogMessage())
        // A foreign host is refused with a toast rather than a dialog.
        open("https://example.com/meter?uid=C4:7C:8D:00:00:06")
        assertEquals(AppHost.app.getString(R.string.text_invalid_link), ShadowToast.getTextOfLatestToast())
        // Still 2, so none of the three refused links stored a meter.
        assertEquals(2, userMeters().size)
    }

    @Test
    fun scannedQrTextIsHandledLikeALink() {
        AppHost.enableBle()
        val activity = AppHost.launch().get()
        AppHost.waitFor("the meters list") { AppHost.destination(activity) == "meters" }
        // Taps add, confirms the dialog, asserts the QR screen started an ACTION_SCAN request for
        // a result, then returns resultCode with text under EXTRA_SCAN_RESULT. Every call,
        // including a cancelled one, must end back on the meters list.
        fun scan(resultCode: Int, text: String?) {
            activity.findViewById<View>(R.id.add_button).performClick()
            AppHost.idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppHost.idle()
            assertEquals("chinaQr", AppHost.destination(activity))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(QrFragment.ACTION_SCAN, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, resultCode, Intent().putExtra(QrFragment.EXTRA_SCAN_RESULT, text))
            AppHost.waitFor("the meters list") { AppHost.destination(activity) == "meters" }
        }

        // A cancelled scan with null text only has to return to the list; garbage text must give
        // the invalid-QR toast and add nothing.
        scan(Activity.RESULT_CANCELED, null)
        scan(Activity.RESULT_OK, "not a meter")
        assertEquals(AppHost.app.getString(R.string.text_invalid_qr), ShadowToast.getTextOfLatestToast())
        assertEquals(0, userMeters().size)
        scan(Activity.RESULT_OK, kitchen)
        // The add completes asynchronously, so the test waits for both the stored meter and the
        // toast instead of asserting at once.
        AppHost.waitFor("the meter") { userMeters().size == 1 }
        AppHost.waitFor("the success toast") { ShadowToast.getTextOfLatestToast() == AppHost.app.getString(R.string.text_meter_added) }

        activity.findViewById<View>(R.id.add_button).performClick()
        AppHost.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // Leaving the QR screen with back, without any scan result, must return to "meters".
        activity.onBackPressed()
        AppHost.idle()
        assertEquals("meters", AppHost.destination(activity))
    }

    @Test
    fun validatorAcceptsOnlyMeterLinks() {
        Validator.checkLink(kitchen)
        Validator.checkLink("https://homecounters.belbevio.ru/meter?type=1")
        Validator.checkQr(kitchen)
        // Each variant changes exactly one part of a valid link: the scheme, the host, the path,
        // or the type set to a non-number.
        val wrong = listOf(
            kitchen.replace("https:", "http:"), kitchen.replace("homecounters.belbevio.ru", "example.com"),
            kitchen.replace("/meter", "/meters"), kitchen.replace("type=1", "type=cold")
        )
        for (link in wrong) {
            // The link is the assertion message, so a failure names the variant; every variant
            // must be refused by both checks, each with its own exception type.
            assertThrows(link, InvalidLinkException::class.java) { Validator.checkLink(link) }
            assertThrows(link, InvalidQrException::class.java) { Validator.checkQr(link) }
        }
    }
}
