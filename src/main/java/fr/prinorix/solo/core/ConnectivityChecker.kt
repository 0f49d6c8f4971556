/*
 * Judges connectivity in two ways: a synchronous look at the active network's capabilities, and an
 * asynchronous TCP probe of the game server that reports to a ConnectivityStatusReceiver.
 * scheduleCheck delays that probe, and askCheckConnectivity asks the user to retry or give up.
 * Each probe gets its own thread and each scheduled check its own executor.
 */
package fr.prinorix.solo.core

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import fr.prinorix.solo.R
import fr.prinorix.solo.constant.EnvironmentConst
import fr.prinorix.solo.interfaces.ConnectivityStatusReceiver
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ConnectivityChecker {
    companion object {
        /**
         * True only when the active network offers internet over Wi-Fi or cellular. Below API 23,
         * with no manager, or with no active network, the result stays false.
         */
        fun isAvailable(ctx: Context) : Boolean {
            var result = false
            val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager?.let {
                val networkCapabilities =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    else null
                networkCapabilities?.let {
                    result = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                }
            }
            return result
        }
        fun isServerReachable(receiver: ConnectivityStatusReceiver) {
            val DOMAIN_IP = EnvironmentConst.domainIp
            val PORT = 80
            // Runs off the caller's thread, so the receiver is called on this background thread
            // and must move any UI work to the main thread itself.
            Thread {
                val socketAddress: SocketAddress = InetSocketAddress(DOMAIN_IP, PORT)
                val socket = Socket()
                try {
                    val timeout = 2000
                    // Waits at most 2000 ms for the connection to port 80, and reaching the server
                    // is treated as having internet.
                    socket.connect(socketAddress, timeout)
                    receiver.onConnectivityStatusChanged(true)
                    Log.i("ConnectivityChecker", "La connexion internet est disponible")
                }
                catch (e: SocketTimeoutException) {
                    // Timeouts are caught first because SocketTimeoutException is a subclass of
                    // IOException, and both cases report false.
                    Log.e("ConnectivityChecker", "SocketTimeoutException " + DOMAIN_IP + ":" + PORT + " " + e.toString() + " - Temps d'attente depasse")
                    receiver.onConnectivityStatusChanged(false)
                }
                catch (e: IOException) {
                    Log.e("ConnectivityChecker", "IOException - Impossible de se connecter vers l'adresse suivante " + DOMAIN_IP + ":" + PORT + " " + e.toString())
                    receiver.onConnectivityStatusChanged(false)
                }
                finally {
                    socket.close()
                }
            }.start()
        }
        fun askCheckConnectivity(ctx: Context, onAgreed: () -> Unit, onReject: () -> Unit) {
            // The dialog is not cancelable, so the user must pick retry or abandon to close it.
            AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(R.string.connection_error))
                .setCancelable(false)
                .setMessage(ctx.getString(R.string.please_check_connection))
                .setPositiveButton(ctx.getString(R.string.retry)) { dialog, _ ->
                    onAgreed()
                }
                .setNegativeButton(ctx.getString(R.string.abandon)) { dialog, _ ->
                    onReject()
                }
                .show()

        }
        fun scheduleCheck(receiver: ConnectivityStatusReceiver) {
            val executorService = Executors.newSingleThreadScheduledExecutor()
            // Fires once after checkConnectivityInterval seconds, 15 unless changed, so with the
            // 2000 ms connect timeout the result arrives at most about 17 seconds after the call.
            // Repeated calls are not merged, so their probes can overlap.
            executorService.schedule(Runnable {
                isServerReachable(receiver)
            }, EnvironmentConst.checkConnectivityInterval, TimeUnit.SECONDS)
            // The scheduled probe still runs; the executor's thread then ends.
            executorService.shutdown()
        }
    }
}
