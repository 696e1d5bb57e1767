/*
 * Waits for two signals before leaving the splash screen: LinkViewModel reporting that data is
 * loaded, and the first insets callback. Each signal sets its own flag and re-checks both flags.
 * Once both are set, it navigates to meters if permissions are granted, and to the permission
 * screen if not. The ViewModels are shared with the host activity, so their state is the one
 * MainActivity already started.
 */
package ru.belbevio.homecounters.ui

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import insets.InsetsObserver
import link.LinkViewModel
import main.MainViewModel
import main.SplashFragmentDirections
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import ru.belbevio.homecounters.R

class SplashFragment : Fragment(R.layout.fragment_splash) {

    /**
     * Both flags start false and are only ever set to true, by the observers in initObservers.
     */
    private var marginsReady = false
    private var dataReady = false

    private val mainViewModel: MainViewModel by sharedViewModel()
    private val linkViewModel: LinkViewModel by sharedViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        linkViewModel.dataLoaded().removeObservers(this)
    }

    private fun navigateNext() {
        // The target depends only on hasPermissions at the moment of navigation.
        val directions = if (mainViewModel.hasPermissions()) {
            SplashFragmentDirections.splashToMeters()
        } else {
            SplashFragmentDirections.splashToPermission()
        }
        findNavController().navigate(directions)
    }

    private fun navigateAfterDelay() {
        // With an attached activity, navigation happens at once. Otherwise it is retried after
        // 1000 ms on a handler bound to the current thread's looper.
        // The retry navigates only if an activity is attached by then.
        activity?.let {
            navigateNext()
        } ?: run {
            Handler().postDelayed({
                activity?.let { navigateNext() }
            }, 1000)
        }
    }

    private fun setDataReady(isReady: Boolean) {
        // Each setter re-checks both flags, so the order in which the signals arrive does not
        // matter.
        dataReady = isReady
        tryNavigate()
    }

    private fun setMarginsReady(isReady: Boolean) {
        marginsReady = isReady
        tryNavigate()
    }

    private fun updateMargins(bottomMargin: Int, topMargin: Int) {
        setMarginsReady(true)
    }

    private fun tryNavigate() {
        // With only one flag set, nothing happens until the other signal arrives.
        if (dataReady && marginsReady) {
            navigateAfterDelay()
        }
    }

    private fun initObservers() {
        linkViewModel.dataLoaded().observe(viewLifecycleOwner) {
            // Only a true value counts; false or null leaves dataReady unchanged.
            if (it == true) {
                setDataReady(it)
            }
        }

        // InsetsObserver supplies top then bottom, while updateMargins takes bottom first, so the
        // arguments are swapped in the call.
        InsetsObserver.subscribe { top, bottom ->
            updateMargins(bottom, top)
        }
    }
}
