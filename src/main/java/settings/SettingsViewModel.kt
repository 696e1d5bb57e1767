/*
 * Publishes network availability as LiveData. The value is seeded from NetworkChecker at
 * construction, then kept current by a ConnectivityManager callback that init registers and
 * onCleared removes.
 */
package settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import network.NetworkChecker

class SettingsViewModel(private val context: Context, private val networkChecker: NetworkChecker) : ViewModel() {

    /** Whether the network is available, following its changes. */
    val connected = MutableLiveData(networkChecker.isAvailable(context))

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // postValue can be called from the callback's thread, which need not be the main one.
        override fun onAvailable(network: Network) = connected.postValue(true)

        // Losing one network need not mean none is left, so the checker is asked again rather than
        // posting false.
        override fun onLost(network: Network) = connected.postValue(networkChecker.isAvailable(context))
    }

    init {
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
    }

    /**
     * Without unregistering, ConnectivityManager would keep the callback, and through it this
     * ViewModel and its context, reachable after clearing.
     */
    override fun onCleared() = connectivityManager.unregisterNetworkCallback(callback)
}
