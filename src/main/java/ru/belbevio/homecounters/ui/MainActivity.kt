/*
 * Hosts the navigation graph and connects the app-wide ViewModels to the screen. onCreate starts
 * MainViewModel and loads link data, then may start an immediate in-app update and shows a warning
 * dialog. After that it subscribes to the auth, navigation, error and toast streams, and finally
 * passes a VIEW intent's link to LinkViewModel. Results from LinkViewModel become dialogs through
 * AlertDialogShower or become toasts. LocationReceiver reports location state back through
 * StateListener. Back presses go first to the current fragment when that fragment can handle them.
 */
package ru.belbevio.homecounters.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import auth.AuthStateListener
import backpress.BackPressHandler
import base.BaseActivity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.polidea.rxandroidble2.exceptions.BleScanException
import java.util.Date
import io.reactivex.rxkotlin.addTo
import link.LinkViewModel
import link.Navigator
import listener.StateListener
import main.MainViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import parser.InvalidLinkException
import parser.InvalidQrException
import ru.belbevio.homecounters.R
import ru.belbevio.homecounters.util.AlertDialogShower
import ru.belbevio.homecounters.util.kitkat.KitkatTransparentSystemBarsFrame
import ru.belbevio.homecounters.util.receiver.LocationReceiver

class MainActivity : BaseActivity(R.layout.activity_main),
    AuthStateListener, StateListener {

    /**
     * Assigned only inside the update subscription; it is read only from the listener itself, so
     * it is always set by then.
     */
    private lateinit var stateUpdateListener: InstallStateUpdatedListener

    private val mainViewModel: MainViewModel by viewModel()
    private val linkViewModel: LinkViewModel by viewModel()

    /**
     * The receiver is created, and starts observing, on its first access in onResume; the activity
     * serves as both its context and its StateListener.
     */
    private val locationReceiver by lazy {
        LocationReceiver(this, this).apply { observe() }
    }

    /**
     * The lifecycle observer is registered once, when the shower is first used.
     */
    private val alertDialogShower: AlertDialogShower by lazy {
        AlertDialogShower(this).apply {
            registerLifecycleObserver()
        }
    }

    private val navigator: Navigator by lazy {
        Navigator(this)
    }

    private val navHostFragment: NavHostFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_nav_host) as NavHostFragment
    }

    /**
     * Computed on each access, so it always comes from the current NavHostFragment.
     */
    private val navController: NavController
        get() = navHostFragment.navController

    private val viewIntentAction = Intent.ACTION_VIEW

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainViewModel.start()
        linkViewModel.loadData()
        requestUpdateIfNeeded()
        showScanDialog()
        // handleViewIntent runs at the end of observeAll, so a link from the launching intent is
        // handled only after the navigation, error and toast observers are attached.
        observeAll()
    }

    private fun requestUpdateIfNeeded() {
        // The flag is resolved from Koin when it is first read, in the check below.
        val isUpdateEnabled: Boolean by inject()

        // Below Lollipop, or when updates are disabled, the view model's skipUpdate is called and
        // no update flow starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !isUpdateEnabled) {
            mainViewModel.skipUpdate()
            return
        }

        // The emitted pair holds the AppUpdateManager and the update info passed to the flow; an
        // error is swallowed by the empty consumer, and the subscription is added to the
        // activity's disposables.
        mainViewModel.requestGoogleUpdate().subscribe({
            val updateManager = it.first
            updateManager.startUpdateFlowForResult(it.second, AppUpdateType.IMMEDIATE, this, REQUEST_CODE_IMMEDIATE_UPDATE)

            // The listener detaches itself after the first reported state
            stateUpdateListener = InstallStateUpdatedListener { state ->
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    // completeUpdate is called only when the update has finished downloading.
                    updateManager.completeUpdate()
                }

                unregisterStateListener(updateManager)
            }

            updateManager.registerListener(stateUpdateListener)
        }, {
        }).addTo(getDisposables())
    }

    private fun showScanDialog() {
        alertDialogShower.showHuaweiWarning()
    }

    private fun unregisterStateListener(manager: AppUpdateManager) {
        manager.unregisterListener(stateUpdateListener)
    }

    override fun getKitkatFrame(): KitkatTransparentSystemBarsFrame {
        return findViewById(R.id.kitkat_container)
    }

    override fun initSystemBars() {
    }

    override fun onInsetsChanged(top: Int, bottom: Int) {
    }

    /**
     * true leads to navigateToMeters, and false opens the splash screen.
     */
    override fun onAuthStateChanged(isAuthorized: Boolean) {
        if (isAuthorized) {
            navigateToMeters()
        } else if (!isAuthorized) {
            navigateToSplash()
        }
    }

    /**
     * Told by the location receiver; a disabled location is told to the user.
     */
    override fun onStateChanged(isEnabled: Boolean) {
        if (!isEnabled) Toast.makeText(this, R.string.text_location_disabled, Toast.LENGTH_LONG).show()
    }

    override fun onResume() {
        super.onResume()
        // The first resume also creates the receiver through the lazy delegate.
        locationReceiver.onActionReceived()
    }

    override fun onBackPressed() {
        // The first child of the nav host is treated as the shown destination; a null entry falls
        // back to the default back handling.
        val fragment = navHostFragment.childFragmentManager.fragments[0] ?: run {
            super.onBackPressed()
            return
        }

        // The fragment gets the back press only if it implements BackPressHandler and reports that
        // it can handle it.
        if (fragment is BackPressHandler && fragment.canHandleBackPress()) {
            fragment.handleBackPress()
        } else {
            super.onBackPressed()
        }
    }

    private fun navigateToMeters() {
    }

    private fun navigateToSplash() {
        navController.navigate(R.id.splashFragment)
    }

    private fun handleViewIntent() {
        // The action is compared ignoring case; a null action does not match.
        if (intent.action.equals(viewIntentAction, true)) {
            val intentData = intent.data

            intentData?.let {
                val path = intentData.toString()
                // The full URI string and its query part are passed separately.
                linkViewModel.handleLink(path, intentData.query)
            }
        }
    }

    private fun observeAll() {
        mainViewModel.authState.observe(this, ::onAuthStateChanged)
        observeErrors()
        observeNavigation()
        observeToasts()
        handleViewIntent()
    }

    private fun observeNavigation() {
        // Codes 1 and 2 open error dialogs and code 3 shows success; any other value is ignored.
        linkViewModel.navigationEvents().observe(this) {
            when (it) {
                1 -> {
                    alertDialogShower.showNoValueError()
                }
                2 -> {
                    alertDialogShower.showNoTransferError()
                }
                3 -> {
                    navigator.showSuccess(this)
                }
            }
        }
    }

    private fun observeErrors() {
        linkViewModel.errors().observe(this) {
            when (it) {
                is InvalidQrException -> {
                    Toast.makeText(this, R.string.text_invalid_qr, Toast.LENGTH_SHORT).show()
                }
                is InvalidLinkException -> {
                    Toast.makeText(this, R.string.text_invalid_link, Toast.LENGTH_SHORT).show()
                }
                is BleScanException -> {
                    // Reason codes reported by the BLE scanner
                    when (it.reason) {
                        // Any reason code not listed below shows nothing.
                        BleScanException.BLUETOOTH_CANNOT_START -> {
                            alertDialogShower.showBleStartError()
                        }
                        // Both registration failure and internal error fall through to the restart
                        // dialog, because no date is passed.
                        BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED,
                        BleScanException.SCAN_FAILED_INTERNAL_ERROR -> {
                            showThrottleError()
                        }
                        BleScanException.UNDOCUMENTED_SCAN_THROTTLE -> {
                            // Only this code passes a date from it.retryDateSuggestion, which shows the retry
                            // dialog instead of the restart one.
                            showThrottleError(it.retryDateSuggestion)
                        }
                        BleScanException.UNKNOWN_ERROR_CODE -> {
                            showThrottleError()
                        }
                        else -> {

                        }
                    }
                }
            }
        }
    }

    /**
     * A non-null date opens the retry dialog with the throttle text; null opens the restart
     * dialog, so showThrottleError() without arguments always leads to restart.
     */
    private fun showThrottleError(date: Date? = null) {
        date?.let {
            alertDialogShower.showRetryError(
                resources.getString(R.string.text_ble_error_throttle),
                it
            )
        } ?: alertDialogShower.showBleRestartError()
    }

    private fun observeToasts() {
        linkViewModel.toasts().observe(this) {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Identifies the result of the immediate update flow started in requestUpdateIfNeeded.
         */
        private const val REQUEST_CODE_IMMEDIATE_UPDATE = 2002
    }
}
