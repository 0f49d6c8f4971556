/*
 * Shows a retry screen while the device is offline, and closes itself once connectivity returns.
 * From onCreate until onDestroy the activity is the app-wide connectivity listener, and its state
 * monitor is enabled. The Retry button runs checkConnectivity, which shows the spinner and
 * disables the button before choosing a path. With no network it undoes that at once and shows a
 * snackbar. Otherwise it starts a server reachability check, and the screen waits for
 * onConnectivityStatusChanged to report the result.
 */
package fr.prinorix.solo.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.snackbar.Snackbar

import fr.prinorix.solo.R
import fr.prinorix.solo.core.AppUI
import fr.prinorix.solo.core.ConnectionStateMonitor
import fr.prinorix.solo.core.ConnectivityChecker
import fr.prinorix.solo.core.MyApp
import fr.prinorix.solo.interfaces.ConnectivityStatusReceiver

class ConnectivityActivity : AppCompatActivity(), ConnectivityStatusReceiver {
    lateinit var spinner: ProgressBar
    lateinit var btnRetry: Button
    /**
     * Built at field initialisation with this activity as its owner; enable and disable are paired
     * with the listener assignment in setupListeners and removeListeners.
     */
    private val connectionStateMonitor = ConnectionStateMonitor(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_connectivity)

        setupListeners()

        val ui = AppUI()

        ui.lockRotation(this)
        val mainView = findViewById<View>(R.id.connectivityLayout)
        ui.enableEdgeToEdge(mainView)

        spinner = findViewById(R.id.pingSpinner)
        btnRetry = findViewById<Button>(R.id.btnRetry).apply {
            setOnClickListener {
                checkConnectivity()
            }
        }

        val fontRegular = ResourcesCompat.getFont(this, R.font.marianne_regular)
        val fontBold = ResourcesCompat.getFont(this, R.font.marianne_extrabold)

        findViewById<TextView>(R.id.titleView).apply {
            typeface = fontBold
        }
        findViewById<TextView>(R.id.textView).apply {
            typeface = fontRegular
        }
        btnRetry.apply {
            typeface = fontRegular
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        removeListeners()
    }


    private fun setupListeners() {
        // The application holds one listener slot, so the activity that assigns last receives the
        // callbacks; removeListeners writes null whoever assigned it.
        MyApp.instance.connectivityListener = this
        connectionStateMonitor.enable()
    }

    private fun removeListeners() {
        MyApp.instance.connectivityListener = null
        connectionStateMonitor.disable()
    }

    private fun checkConnectivity() {
        setChecking(true)
        // The reachability call's result is not used here, so in this branch the spinner stays
        // visible and Retry stays disabled until onConnectivityStatusChanged arrives.
        if (ConnectivityChecker.isAvailable(this)) {
            ConnectivityChecker.isServerReachable(this)
        } else {
            setChecking(false)
            showError()
        }
    }

    private fun setChecking(isChecking: Boolean) {
        // Running the change through runOnUiThread lets callers on any thread change the views.
        runOnUiThread {
            if (isChecking) {
                spinner.visibility = View.VISIBLE
                btnRetry.isEnabled = false
            } else {
                // INVISIBLE rather than GONE keeps the spinner's layout space, so the screen does
                // not shift between states.
                spinner.visibility = View.INVISIBLE
                btnRetry.isEnabled = true
            }
        }
    }

    private fun showError() {
        Snackbar.make(
            findViewById(R.id.connectivityLayout),
            R.string.no_internet,
            Snackbar.LENGTH_LONG
        ).show()
    }

    override fun onConnectivityStatusChanged(connected: Boolean) {
        setChecking(false)
        // For example, a true status hides the spinner, re-enables Retry and finishes, which
        // returns to the activity that opened this screen.
        if (connected) {
            finish()
        } else {
            showError()
        }
    }

    override fun getContext(): Context = this

}
