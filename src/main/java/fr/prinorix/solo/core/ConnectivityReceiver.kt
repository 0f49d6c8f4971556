/*
 * Turns connectivity broadcasts into calls on the shared connectivityStatusReceiver, which callers
 * set on the companion. From API 24 a broadcast only installs a default-network callback that
 * reports the default network's arrival and loss. Older versions report the current state at once.
 */
package fr.prinorix.solo.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import fr.prinorix.solo.interfaces.ConnectivityStatusReceiver

class ConnectivityReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Static and nullable, so while it is null every status report is dropped.
         */
        var connectivityStatusReceiver: ConnectivityStatusReceiver? = null
        private var networkCallback: ConnectivityManager.NetworkCallback? = null
    }
    override fun onReceive(context: Context, intent: Intent?) {
        var isConnectedOrConnecting = false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24+ each broadcast replaces the default-network callback of the one before.
            val networkStatus = object: ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    connectivityStatusReceiver?.onConnectivityStatusChanged(true)
                }
                override fun onLost(network: Network) {
                    connectivityStatusReceiver?.onConnectivityStatusChanged(false)
                }
            }
            // Unregistering first keeps one callback alive; without it, each broadcast would add
            // another callback and every change would be reported several times.
            networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
            networkCallback = networkStatus
            connectivityManager.registerDefaultNetworkCallback(networkStatus)
        }
        else {
            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
            // A network that is still connecting counts as connected, and no active network gives
            // false.
            isConnectedOrConnecting = activeNetwork?.isConnectedOrConnecting == true
            connectivityStatusReceiver?.onConnectivityStatusChanged(isConnectedOrConnecting)
        }
    }
}
