package run

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.JobIntentService
import androidx.navigation.fragment.NavHostFragment
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import main.MainViewModel
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.belbevio.homecounters.R
import ru.belbevio.homecounters.ui.MainActivity

/**
 * Hosts the app under Robolectric the way a device runs it: the Application that Robolectric
 * created from the manifest, MainActivity from its launcher intent, jobs through JobScheduler.
 * Used by the start commands in src/run and by the tests.
 */
object AppHost {

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** The radio and the location service that the BLE scan needs, turned on, and its permissions. */
    fun enableBle(grantPermissions: Boolean = true) {
        // Left out when a run wants the app without its permissions. The radio and location are
        // still turned on.
        if (grantPermissions) shadowOf(app).grantPermissions(*MainViewModel.PERMISSIONS)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * !! throws unless the manifest declares a launcher activity for the package.
     */
    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Starts MainActivity; [atStart] sees it started, before its first layout. */
    fun launch(intent: Intent = launcherIntent(), atStart: (MainActivity) -> Unit = {}): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).create().start()
            .also { atStart(it.get()) }.postCreate(null).resume().visible()

    /**
     * Runs only what is due now on the main looper. Delayed messages wait, since idle does not
     * move the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [condition] holds; background threads run meanwhile. */
    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        // The timeout uses the wall clock, because idling never advances the looper clock.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (condition()) return
            // Checked after the condition, so a condition met on the last pass still returns.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Gives background threads time to post to the main looper before the next idle.
            Thread.sleep(20)
        }
    }

    fun destination(activity: MainActivity): String {
        val host = activity.supportFragmentManager.findFragmentById(R.id.fragment_nav_host) as NavHostFragment
        // The destination's resource entry name, e.g. splashFragment. Returns none while there is
        // no current destination.
        return host.navController.currentDestination?.let { activity.resources.getResourceEntryName(it.id) } ?: "none"
    }

    /** The texts of the visible views, in layout order. */
    fun texts(view: View): List<String> {
        // A view that is not visible is left out with all its children.
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = when {
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            // An image shows as its description in brackets, e.g. [Add].
            view is ImageView && view.contentDescription != null -> listOf("[${view.contentDescription}]")
            else -> emptyList()
        }
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }
        return own + children.orEmpty()
    }

    /**
     * Only a dialog still showing counts. A dismissed latest dialog gives null.
     */
    fun dialogMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun describe(activity: MainActivity): String =
        (listOf("destination: ${destination(activity)}") + texts(activity.window.decorView).map { "  $it" } +
            listOfNotNull(dialogMessage()?.let { "dialog: $it" }, toast()?.let { "toast: $it" })).joinToString("\n")

    /** Writes a PNG of the activity's window; false when Robolectric cannot draw here. */
    fun screenshot(activity: Activity, file: File): Boolean = try {
        val view = activity.window.decorView
        // createBitmap throws for a view with zero width or height, e.g. one not yet laid out.
        // This is caught below like any drawing failure.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // The result is compress's own success flag.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: Throwable) {
        println("no screenshot: $e")
        false
    }

    /**
     * Runs a job that the app enqueued through JobScheduler the way JobIntentService's processor
     * does: the service is created and its onHandleWork gets the work on a background thread.
     */
    fun runJob(service: Class<out JobIntentService>, jobId: Int) {
        val scheduler = app.getSystemService(android.app.job.JobScheduler::class.java)
        // Fails when the app never enqueued this job, instead of running the service anyway.
        val job = checkNotNull(scheduler.getPendingJob(jobId)) { "job $jobId was not enqueued" }
        check(job.service.className == service.name) { "job $jobId is ${job.service}" }
        // Cancelled first, so a later wait for this job id sees only a new enqueue, not this one.
        scheduler.cancel(jobId)
        val controller = Robolectric.buildService(service).create()
        // onHandleWork is protected and declared in JobIntentService, so it is looked up there and
        // invoked on the subclass instance.
        val onHandleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        onHandleWork.isAccessible = true
        // The work is an empty Intent; nothing enqueued with the job is passed on. An exception
        // thrown here ends the thread and is not rethrown to the caller.
        val worker = Thread { onHandleWork.invoke(controller.get(), Intent()) }
        worker.start()
        // Waiting on the main thread keeps its looper idled while the worker runs, for anything
        // the work posts there.
        waitFor("${service.simpleName} to finish", 60) { !worker.isAlive }
        // Destroyed only after onHandleWork has returned.
        controller.destroy()
    }

    /**
     * Ends what a test's Application started and the JVM would keep: Koin, WorkManager and the
     * JobIntentService enqueuers that hold the old Application's JobScheduler.
     */
    fun reset() {
        // Workers still running would enqueue into this Application's JobScheduler after it is gone.
        val workManager = staticField(WorkManagerImpl::class.java, "sDefaultInstance").get(null) as WorkManagerImpl?
        (workManager?.configuration?.executor as? ExecutorService)?.run {
            // Interrupts running workers and waits up to 10 s for them, before Koin stops under
            // them.
            shutdownNow()
            awaitTermination(10, TimeUnit.SECONDS)
        }
        stopKoin()
        // Both singletons are cleared so the next Application's WorkManager.initialize does not
        // throw as already initialised.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { staticField(WorkManagerImpl::class.java, it).set(null, null) }
        (staticField(JobIntentService::class.java, "sClassWorkEnqueuer").get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Private library fields read by reflection. These names belong to the libraries' internals.
     */
    private fun staticField(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
}
