/*
 * Callback contract for objects notified of connectivity changes, also supplying a Context.
 */
package fr.prinorix.solo.interfaces

import android.content.Context

interface ConnectivityStatusReceiver {
    fun getContext(): Context
    fun onConnectivityStatusChanged(connected: Boolean)
}
