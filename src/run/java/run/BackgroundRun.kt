/*
 * Drives the background path end to end. A faked BLE scan result is stored by the scan job. The
 * send job, which the app's periodic send worker enqueues, then posts the stored packets and
 * deletes them, and the server's record is printed. Each step waits on the one before, since the
 * send job only appears once that worker has run.
 */
package run

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import java.net.URL
import java.util.concurrent.Executors
import metersdao.MeterDao
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.belbevio.homecounters.background.service.BleScanService
import ru.belbevio.homecounters.background.service.NetworkSendService

/**
 * Runs the background jobs from the app's start against the meters server stand-in, which must be
 * running at the app's server address (python3 stubs/meters-server/server.py 8765):
 *   mvn -B test -Dtest=BackgroundRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundRun {

    @After
    fun tearDown() = AppHost.reset()

    /**
     * The DAO is read on a separate single-thread executor, never the test's main thread. Each
     * entry is a packet's device id and its data.
     */
    private fun packets() = Executors.newSingleThreadExecutor()
        .submit<List<String>> { KoinJavaComponent.get(MeterDao::class.java).unsentMeters.map { "${it.deviceUId} ${it.packageData}" } }.get()

    @Test
    fun start() {
        AppHost.enableBle()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:6A:1B:2C")
        // The result is added to the shadow scanner before the job runs, so the job's scan can
        // find it.
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 3, -1, 0x12, 0x34)), -60, 0))
        // What ScanWorker enqueues when the network is down.
        BleScanService().enqueueIfNotSending(AppHost.app, Intent())
        // runJob returns only after the job's thread has ended, so the stored packets can be read
        // right away.
        AppHost.runJob(BleScanService::class.java, 1003)
        println("stored by the scan job: ${packets()}")

        // The test does not enqueue the send job itself. The loop idles until job 1002 shows up in
        // JobScheduler.
        AppHost.waitFor("SendWorker to enqueue the send job") {
            AppHost.app.getSystemService(android.app.job.JobScheduler::class.java).getPendingJob(1002) != null
        }
        AppHost.runJob(NetworkSendService::class.java, 1002)
        // Deletion is waited for rather than checked once.
        AppHost.waitFor("the sent packets to be deleted") { packets().isEmpty() }
        println("left after the send job: ${packets()}")
        // A GET on the server address returns what it received.
        println("the server received: ${URL(AppHost.app.getString(ru.belbevio.homecounters.R.string.server_url)).readText()}")
    }
}
