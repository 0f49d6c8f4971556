/*
 * Forwards network availability from the system ConnectivityManager to a
 * ConnectivityStatusReceiver, whose context is used to reach the system service. enable must come
 * before disable, because unregistering a callback that is not registered throws.
 */
package fr.prinorix.solo.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import fr.prinorix.solo.interfaces.ConnectivityStatusReceiver

class ConnectionStateMonitor(private val receiver: ConnectivityStatusReceiver) : ConnectivityManager.NetworkCallback() {
    /**
     * The listed transports are alternatives, so a Wi-Fi network and a cellular network each match
     * the request.
     */
    private val networkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()
    fun enable() {
        val connectivityManager = receiver.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        connectivityManager.registerNetworkCallback(networkRequest, this)
    }
    fun disable() {
        val connectivityManager = receiver.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(this)
    }
    override fun onAvailable(network: Network) {
        receiver.onConnectivityStatusChanged(true)
    }
    /**
     * Fires once per network, so losing one network reports false even if another matching network
     * is still up.
     */
    override fun onLost(network: Network) {
        receiver.onConnectivityStatusChanged(false)
    }
    override fun onUnavailable() {
        receiver.onConnectivityStatusChanged(false)
    }
}
