package startup

import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import ru.belbevio.homecounters.background.worker.ScanWorker
import ru.belbevio.homecounters.background.worker.SendWorker

/**
 * Starts the main process's background work: the periodic send and scan workers. WorkManager is
 * initialised here, as the app declares no initialisation provider.
 */
class MainProcessInitializer {

    fun init(context: Context) {
        // This must run before getInstance. initialize throws if WorkManager is already
        // initialised, so init must run only once per process.
        WorkManager.initialize(context, Configuration.Builder().build())
        val workManager = WorkManager.getInstance(context)
        // KEEP leaves already enqueued unique work and its schedule as they are, so a restart does
        // not restart the period. 15 minutes is WorkManager's shortest period.
        workManager.enqueueUniquePeriodicWork(
            SEND_WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SendWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
        workManager.enqueueUniquePeriodicWork(
            SCAN_WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ScanWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
    }

    companion object {
        const val SEND_WORK = "send_meters"
        const val SCAN_WORK = "scan_meters"
    }
}
