/*
 * Callback contract for objects notified of maintenance status changes, exposing their
 * AppCompatActivity.
 */
package fr.prinorix.solo.interfaces

import androidx.appcompat.app.AppCompatActivity

interface MaintenanceStatusReceiver {
    fun getActivity(): AppCompatActivity
    fun onMaintenanceStatusChanged(status: Boolean)
}
