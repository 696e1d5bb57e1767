/*
 * Exercises the meters screen: the pager of meter pages and its indicator dots, Bluetooth scan
 * control and scan error dialogs, the add, share, delete and sync actions, saved typed fields, and
 * the per-second last-seen refresh. launchMeters stores the user's meters, queues two scan results
 * on the shadow LE scanner and launches. One result is for a stored meter and one for an unknown
 * meter, and the launch waits for the expected page count. The page, click, type and answerDialog
 * helpers each act and then idle the main looper, so views and dialogs have settled before an
 * assertion. Tests reach app services through Koin to inject scan errors, set a scan result or
 * point sending at local servers.
 */
package ru.belbevio.homecounters

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.polidea.rxandroidble2.exceptions.BleScanException
import core.ErrorRelay
import meters.MeterRepository
import metersdao.MeterDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import parser.Validator
import ru.belbevio.homecounters.model.entity.UserMeterInfo
import ru.belbevio.homecounters.ui.MainActivity
import ru.telririx.recyclerindicator.RecyclerIndicator
import run.AppHost
import sending.SendRepository

class MetersScreenTest : AppTest() {

    private val cold = "C4:7C:8D:00:00:01"
    private val hot = "C4:7C:8D:00:00:02"
    private val found = "C4:7C:8D:00:00:03"
    /**
     * A getter, so each use looks up the default adapter's LE scanner shadow at that moment, after
     * enableBle has run.
     */
    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /**
     * Only the last byte varies between results. The screen shows the whole record as lowercase
     * hex, so data 1 appears as "02010602ff01". The -60 is the RSSI and 0 is the timestamp.
     */
    private fun advertisement(uid: String, data: Byte) = ScanResult(
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(uid), ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 2, -1, data)), -60, 0
    )

    /** The user's meters, then the scan finds the first of them and a meter that is not the user's. */
    private fun launchMeters(
        meters: List<UserMeterInfo> = listOf(UserMeterInfo(cold, 1, "Kitchen"), UserMeterInfo(hot, 2, null)),
        pages: Int = 3
    ): MainActivity {
        // Meters are stored before launch so the first list load includes them.
        offMain { meters.forEach(koin<MeterDao>()::insertUserMeter) }
        AppHost.enableBle()
        // Only cold and the unknown meter advertise, so hot shows "No packets yet". With the
        // default meters there are 3 pages: 2 user meters plus 1 found meter.
        scanner.addScanResult(advertisement(cold, 1))
        scanner.addScanResult(advertisement(found, 2))
        val activity = AppHost.launch().get()
        AppHost.waitFor("the pages") { AppHost.destination(activity) == "meters" && itemCount(activity) == pages }
        return activity
    }

    private fun recycler(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.recycler_view)

    private fun itemCount(activity: MainActivity) = recycler(activity).adapter!!.itemCount

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not bound, so the
     * helper scrolls and idles first.
     */
    private fun page(activity: MainActivity, position: Int): View {
        recycler(activity).scrollToPosition(position)
        AppHost.idle()
        return recycler(activity).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun click(activity: MainActivity, position: Int, button: Int) {
        page(activity, position).findViewById<View>(button).performClick()
        AppHost.idle()
    }

    private fun type(activity: MainActivity, position: Int, field: Int, text: String) {
        // The tests commit a value by sending IME_ACTION_DONE to the field after setting its text.
        page(activity, position).findViewById<EditText>(field).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppHost.idle()
    }

    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        AppHost.idle()
    }

    @Test
    fun listShowsUserMetersThenFoundOnesWithADotEach() {
        val activity = launchMeters()

        // A user meter's page lists the id, packet hex, status, description and three buttons. A
        // found meter's page has no description and only "Add".
        assertEquals(listOf(cold, "02010602ff01", "New value, seen 0 s ago", "Kitchen", "Share the meter", "Delete", "Sync"), AppHost.texts(page(activity, 0)))
        assertEquals(listOf(hot, "No packets yet", "Not seen in this session", "Share the meter", "Delete", "Sync"), AppHost.texts(page(activity, 1)))
        assertEquals(listOf(found, "02010602ff02", "Seen 0 s ago", "Add"), AppHost.texts(page(activity, 2)))
        val dots = activity.findViewById<RecyclerIndicator>(R.id.recycler_indicator)
        // The dot fills follow the meter type, 1 for cold and 2 for hot; the found meter's dot has
        // no fill colour.
        val fills = (0 until dots.childCount).map { (dots.getChildAt(it).background as GradientDrawable).color?.defaultColor }
        assertEquals(listOf(activity.getColor(R.color.color_meter_cold), activity.getColor(R.color.color_meter_hot), null), fills)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.empty_layout).visibility)
        // Both advertised packets are stored, whatever their order.
        assertEquals(listOf("02010602ff01", "02010602ff02"), packets().sorted())

        val version = activity.findViewById<android.widget.TextView>(R.id.version_text)
        assertEquals(activity.getColor(R.color.color_active_text), version.currentTextColor)
        val connectivity = shadowOf(activity.getSystemService(android.net.ConnectivityManager::class.java))
        // Clearing the active network and calling onLost on every registered callback must switch
        // the version text from the active colour to the contrast colour.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(android.net.Network(0)) }
        AppHost.idle()
        assertEquals(utils.ColorProvider().getColor(activity, R.color.color_contrast_normal, true), version.currentTextColor)
    }

    @Test
    fun bluetoothStateStartsAndStopsTheScanAndScanErrorsShowTheirDialogs() {
        val activity = launchMeters()
        // Launch starts exactly one scan.
        assertEquals(1, scanner.activeScans.size)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // Sets the shadow adapter's state, then broadcasts ACTION_STATE_CHANGED so the app reacts
        // to the new state.
        fun report(state: Int) {
            adapter.setState(state)
            activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
            AppHost.idle()
        }
        fun cycle() {
            report(BluetoothAdapter.STATE_OFF)
            AppHost.waitFor("the scan to stop") { scanner.activeScans.isEmpty() }
            report(BluetoothAdapter.STATE_ON)
        }
        // The launch start plus four cycles makes five scan starts.
        repeat(4) {
            cycle()
            AppHost.waitFor("the scan to start") { scanner.activeScans.size == 1 }
        }
        // A sixth scan start within 30 s is throttled: the error carries the date to retry at.
        cycle()
        AppHost.waitFor("the throttle dialog") { AppHost.dialogMessage() != null }
        assertTrue(AppHost.dialogMessage()!!.startsWith(activity.getString(R.string.text_ble_error_throttle) + " Try again at"))

        // Reason 0 must show the start error; 6, 7 and Int.MAX_VALUE, a reason not listed
        // elsewhere here, must all show the restart message.
        val dialogs = mapOf(0 to R.string.text_ble_error_start, 6 to R.string.text_ble_error_restart, 7 to R.string.text_ble_error_restart, Int.MAX_VALUE to R.string.text_ble_error_restart)
        for ((reason, text) in dialogs) {
            koin<ErrorRelay>().errors.onNext(BleScanException(reason))
            AppHost.idle()
            assertEquals(activity.getString(text), AppHost.dialogMessage())
        }
    }

    @Test
    fun addOpensTheQrScreenThatGooglePlayServicesAllow() {
        val activity = launchMeters()
        // A result left from an earlier scan must be cleared on entering the QR screen.
        koin<MeterRepository>().setScanResult("left over")
        activity.findViewById<View>(R.id.add_button).performClick()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("chinaQr", AppHost.destination(activity))
        assertEquals(null, koin<MeterRepository>().scanResult)

        activity.onBackPressed()
        AppHost.idle()
        // The view made on the way back keeps its list as tall as the page shown, and hears Bluetooth go off.
        assertEquals(page(activity, 2).height, activity.findViewById<View>(R.id.meters_container).layoutParams.height)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        AppHost.waitFor("the scan to stop") { scanner.activeScans.isEmpty() }
        loadKoinModules(module(override = true) { single { true } })
        // Adding from the found meter's page (position 2) goes through the same confirmation
        // dialog.
        click(activity, 2, R.id.meter_add)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("googleQr", AppHost.destination(activity))
    }

    @Test
    fun shareSendsTheMeterLinkWithItsReadings() {
        val activity = launchMeters()
        // Only the cold reading is typed, so the shared text shows "-" for hot water.
        type(activity, 0, R.id.meter_cold, "120")

        click(activity, 0, R.id.meter_share)

        // Sharing starts a chooser; the text is carried by the intent inside its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals("${Validator.link(cold, 1, "Kitchen")}\nCold water: 120\nHot water: -", text)
    }

    @Test
    fun deleteRemovesTheMeterOnlyWhenConfirmed() {
        val activity = launchMeters()
        click(activity, 1, R.id.meter_delete)
        // Declining keeps all 3 pages.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(3, itemCount(activity))

        click(activity, 1, R.id.meter_delete)
        answerDialog(DialogInterface.BUTTON_POSITIVE)

        // Deletion is asynchronous; afterwards only cold stays stored and the found meter moves up
        // to position 1.
        AppHost.waitFor("the meter to go") { itemCount(activity) == 2 }
        assertEquals(listOf(cold), offMain { koin<MeterDao>().userMeters.map { it.meterUId } })
        assertEquals(listOf(cold, found), (0..1).map { AppHost.texts(page(activity, it))[0] })
    }

    @Test
    fun typedDescriptionAndReadingsAreKeptOverARestart() {
        val first = launchMeters()
        type(first, 1, R.id.meter_description, "Bathroom")
        type(first, 1, R.id.meter_cold, "5")
        type(first, 1, R.id.meter_hot, "7")
        type(first, 0, R.id.meter_description, " ")
        // The test waits for the database write before finishing, so the second launch reads the
        // saved values.
        AppHost.waitFor("the description to be stored") { offMain { koin<MeterDao>().userMeters[1].description } == "Bathroom" }
        first.finish()

        val second = AppHost.launch().get()
        AppHost.waitFor("the pages") { AppHost.destination(second) == "meters" && itemCount(second) == 3 }
        fun field(position: Int, id: Int) = page(second, position).findViewById<EditText>(id).text.toString()
        assertEquals(listOf("Bathroom", "5", "7"), listOf(field(1, R.id.meter_description), field(1, R.id.meter_cold), field(1, R.id.meter_hot)))
        assertEquals("Kitchen", field(0, R.id.meter_description))
    }

    @Test
    fun selectedPageGetsItsLastSeenLabelRefreshedEverySecond() {
        val activity = launchMeters()
        // A touch-down at (10, 10) on the list must not change the page count.
        recycler(activity).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10f, 10f, 0))
        AppHost.idle()
        assertEquals(3, itemCount(activity))

        // Clicking the found meter's page selects it; its label must then change and read between
        // 1 and 9 seconds.
        page(activity, 2).performClick()
        AppHost.idle()
        val label = page(activity, 2).findViewById<android.widget.TextView>(R.id.meter_last_seen)
        val seen = label.text.toString()
        AppHost.waitFor("a tick") { label.text.toString() != seen }
        assertTrue(label.text.toString(), label.text.matches(Regex("Seen [1-9] s ago")))
    }

    @Test
    fun syncSendsThePacketsAndShowsItWhileItRuns() {
        // The socket on a free port accepts but never answers, so the send is still running while
        // "Syncing…" is checked.
        val silent = java.net.ServerSocket(0)
        val preferences = koin<SharedPreferences>()
        preferences.edit().putString(SendRepository.KEY_SERVER_URL, "http://localhost:${silent.localPort}/meters").commit()
        val activity = launchMeters()

        activity.findViewById<View>(R.id.sync_button).performClick()
        AppHost.idle()
        assertEquals("Syncing…", AppHost.texts(page(activity, 0)).last())
        // Accepting and closing the connection makes the send fail, and the button must then
        // return to "Sync".
        silent.accept().close()
        silent.close()
        AppHost.waitFor("the failed send to end") { AppHost.texts(page(activity, 0)).last() == "Sync" }

        val server = startServer()
        preferences.edit().putString(SendRepository.KEY_SERVER_URL, "$server/meters").commit()
        click(activity, 0, R.id.meter_sync)
        // received returns the JSON bodies posted to that URL as an array; exactly one request is
        // expected.
        AppHost.waitFor("the send") { received("$server/meters").length() == 1 && AppHost.texts(page(activity, 0)).last() == "Sync" }
        // The one request carries both stored packets under "meters", and sent packets are removed
        // from storage afterwards.
        assertEquals(2, received("$server/meters").getJSONObject(0).getJSONArray("meters").length())
        assertEquals(emptyList<String>(), packets())
    }

    @Test
    fun indicatorShowsSevenDotsAroundTheCurrentPageOfMore() {
        // Nine user meters plus the two advertised meters, which are no longer stored, make 11
        // pages.
        val activity = launchMeters((1..9).map { UserMeterInfo("C4:7C:8D:00:01:0$it", 1, null) }, pages = 11)
        val dots = activity.findViewById<RecyclerIndicator>(R.id.recycler_indicator)
        fun scales() = (0 until dots.childCount).map { dots.getChildAt(it).let { dot -> if (dot.visibility == View.GONE) 0f else dot.scaleX } }
        // At page 0 the indicator shows seven dots: 0.9 for the current page, five at 0.5 and 0.3
        // at the edge. Gone dots count as 0.
        assertEquals(listOf(0.9f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.3f, 0f, 0f, 0f, 0f), scales())
        recycler(activity).scrollToPosition(5)
        // Advancing the main looper by one second lets the scroll settle and the indicator update.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // At page 5 the window of seven is centred on the current page: 0.3 at both ends, 0.5
        // beside them and 0.9 in the middle.
        assertEquals(listOf(0f, 0f, 0.3f, 0.5f, 0.5f, 0.9f, 0.5f, 0.5f, 0.3f, 0f, 0f), scales())
    }

    @Test
    fun aNewValueIsShownOncePerValue() {
        val activity = launchMeters()
        val refreshes = mutableListOf<Int>()
        // Records the positions of change notifications that carry payload 3, the payload this
        // test tracks as a new-value refresh.
        recycler(activity).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) {
                if (payload == 3) refreshes += start
            }
        })
        // Pushes the result to every registered scan callback, then waits until cold's latest
        // stored packet ends in data's hex.
        fun deliver(data: Byte) {
            scanner.scanCallbacks.forEach { it.onScanResult(1, advertisement(cold, data)) }
            AppHost.waitFor("the packet") { offMain { koin<MeterDao>().getLatestMeter(cold)!!.packageData.endsWith("%02x".format(data)) } }
            AppHost.idle()
        }
        // Data 1 repeats the launch packet and 9 is new, while the second 9 is a repeat again, so
        // only one refresh at position 0 is expected.
        deliver(1)
        deliver(9)
        deliver(9)
        assertEquals(listOf(0), refreshes)
        assertEquals("02010602ff09", AppHost.texts(page(activity, 0))[1])
    }
}
