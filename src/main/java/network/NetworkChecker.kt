package network

import android.content.Context
import android.net.ConnectivityManager

class NetworkChecker {

    /**
     * True when there is an active network and it is connected.
     */
    fun isAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
