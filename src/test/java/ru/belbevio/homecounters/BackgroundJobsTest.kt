/*
 * Runs the app's send and scan JobIntentService jobs the way its workers enqueue them. The jobs
 * run against a local Python server started for each test and the app's Room database. The tests
 * check which packets a send posts and which it deletes. They also check how repeated failures
 * move sending to the reserve address and reset the count, and what the scan job stores with no
 * network.
 */
package ru.belbevio.homecounters

import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import metersdao.MeterDao
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.belbevio.homecounters.background.service.BleScanService
import ru.belbevio.homecounters.background.service.NetworkSendService
import ru.belbevio.homecounters.model.entity.Meter
import run.AppHost
import sending.SendRepository
import state.SendStateTracker

class BackgroundJobsTest : AppTest() {

    /**
     * A getter, so each use asks the current test's Application.
     */
    private val jobs get() = AppHost.app.getSystemService(JobScheduler::class.java)

    /**
     * The data digit also ends the device id, so each packet belongs to its own meter.
     */
    private fun packet(timestamp: Long, data: String) =
        Meter(timestamp = timestamp, isBackground = false, packageData = data, deviceUId = "C4:7C:8D:00:00:0$data")

    /** The send worker, run by WorkManager from the app's start, enqueues the send job. */
    private fun runSendJob() {
        // Idles until the app's periodic send worker has put job 1002 in JobScheduler.
        AppHost.waitFor("the send job") { jobs.getPendingJob(1002) != null }
        AppHost.runJob(NetworkSendService::class.java, 1002)
    }

    @Test
    fun sendJobPostsThePacketsAndDeletesThoseStoredBeforeIt() {
        val server = startServer()
        // commit rather than apply, so the address is written before the job can read it.
        koin<SharedPreferences>().edit().putString(SendRepository.KEY_SERVER_URL, "$server/meters").commit()
        val now = System.currentTimeMillis()
        // Two packets are older than the job and one is timestamped a minute ahead, so only the
        // first two count as stored before it.
        offMain { listOf(packet(now - 2000, "1"), packet(now - 1000, "2"), packet(now + 60_000, "3")).forEach(koin<MeterDao>()::insertMeter) }

        runSendJob()

        // All three are posted, but only packet 3, timestamped after the job ran, remains.
        AppHost.waitFor("the sent packets to be deleted") { packets() == listOf("3") }
        // The server lists the requests it received; the first one carries the meters array.
        val sent = received("$server/meters").getJSONObject(0).getJSONArray("meters")
        assertEquals(listOf("1", "2", "3"), (0 until sent.length()).map { sent.getJSONObject(it).getString("packageData") })
    }

    @Test
    fun fifthFailureInARowGoesToTheReserveAddressWhoseSuccessResetsTheCount() {
        val server = startServer()
        // The main address points at a port whose socket freePort has already closed, so nothing
        // listens there and each send to it fails.
        koin<SharedPreferences>().edit()
            .putString(SendRepository.KEY_SERVER_URL, "http://localhost:${freePort()}/meters")
            .putString(SendRepository.KEY_RESERVE_URL, "$server/reserve").commit()
        offMain { koin<MeterDao>().insertMeter(packet(System.currentTimeMillis(), "1")) }
        val tracker = koin<SendStateTracker>()

        // Each run fails once, so the count reads 1, 2, 3 and then 4 across the first four runs.
        runSendJob()
        assertEquals(1, tracker.failureCount)
        for (run in 2..4) {
            // After the first run the job is enqueued directly instead of waiting for the worker.
            NetworkSendService().enqueueIfNotSending(AppHost.app, Intent())
            runSendJob()
            assertEquals(run, tracker.failureCount)
        }
        // After four failures the reserve address has received nothing.
        assertEquals(0, received("$server/reserve").length())
        NetworkSendService().enqueueIfNotSending(AppHost.app, Intent())
        runSendJob()

        // The fifth run posts to the reserve address, and that success sets the count back to 0.
        AppHost.waitFor("the reserve send") { received("$server/reserve").length() == 1 && tracker.failureCount == 0 }
        assertEquals(listOf("1"), packets())
    }

    @Test
    fun scanJobRunsOfflineAndStoresEachAdvertisementAsABackgroundPacket() {
        val connectivity = AppHost.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the app sees itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        AppHost.enableBle()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:6A:1B:2C")
        val advertisement = byteArrayOf(2, 1, 6, 3, -1, 0x12, 0x34)
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0))

        // Here the app enqueues job 1003 by itself; the test only waits for it.
        AppHost.waitFor("the scan job") { jobs.getPendingJob(1003) != null }
        AppHost.runJob(BleScanService::class.java, 1003)

        val stored = offMain { koin<MeterDao>().unsentMeters }.single()
        assertEquals("C4:7C:8D:6A:1B:2C", stored.deviceUId)
        // The stored data is the advertisement's bytes written as lowercase hex.
        assertEquals("02010603ff1234", stored.packageData)
        // Packets stored by the scan job carry the background flag.
        assertEquals(true, stored.isBackground)
    }
}
