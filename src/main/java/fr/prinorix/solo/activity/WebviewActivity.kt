/*
 * Hosts the game page in a WebView and switches to the offline screen when connectivity is lost.
 * The "under_maintenance" extra chooses the first page: true loads the maintenance page, and false
 * loads the game and schedules a connectivity check. The activity registers as the app
 * connectivity listener in onStart and clears it in onStop and onDestroy. m_isInForeground gates
 * the callbacks, so they react only between onStart and onStop. The WebView starts with cleared
 * storage, no cache and no cookies. A JavaScriptBridge gets this activity as its receiver, and
 * runJs and displayMessage serve it.
 */
package fr.prinorix.solo.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import fr.prinorix.solo.R
import fr.prinorix.solo.constant.EnvironmentConst
import fr.prinorix.solo.core.AppUI
import fr.prinorix.solo.core.ConnectionStateMonitor
import fr.prinorix.solo.core.ConnectivityChecker
import fr.prinorix.solo.core.Environment
import fr.prinorix.solo.core.JavaScriptBridge
import fr.prinorix.solo.core.MyApp
import fr.prinorix.solo.interfaces.ConnectivityStatusReceiver
import fr.prinorix.solo.interfaces.JavaScriptBridgeReceiver

class WebviewActivity : AppCompatActivity(), ConnectivityStatusReceiver, JavaScriptBridgeReceiver {
    lateinit var m_webView: WebView
    private var m_underMaintenance: Boolean = false
    /**
     * True only between onStart and onStop; read by onConnectivityStatusChanged.
     */
    private var m_isInForeground: Boolean = false
    private val m_connectionStateMonitor: ConnectionStateMonitor = ConnectionStateMonitor(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_webview)

        val ui = AppUI()
        ui.lockRotation(this)
        ui.hideSystemBars(this)
        val mainView = findViewById<View>(R.id.webviewLayout)
        ui.enableEdgeToEdge(mainView)

        setupWebView()
        // Also called from onStart, so listeners are registered twice at launch; the assignment
        // and the monitor registration are repeated.
        setupListeners()

        // lancement de l'application
        m_underMaintenance = intent.getBooleanExtra("under_maintenance", false)
        // getBooleanExtra defaults to false, so an intent without the extra loads the game page.
        if (m_underMaintenance) {
            loadUrl(Environment.maintenancePageUrl)
        } else {
            loadUrl(Environment.gameUrl)
            // The check is scheduled only for the game page; the maintenance page gets none.
            ConnectivityChecker.scheduleCheck(this)
        }
    }

    override fun onStart() {
        super.onStart()
        setupListeners()
        m_isInForeground = true
    }

    override fun onStop() {
        super.onStop()
        removeListeners()
        m_isInForeground = false
    }

    override fun onDestroy() {
        super.onDestroy()
        removeListeners()
    }

    private fun setupWebView() {
        m_webView = findViewById(R.id.webView)
        m_webView.setBackgroundColor(ContextCompat.getColor(this, R.color.splashBg))
        // Cache, history, form data and all web storage are wiped, so each launch starts without
        // stored page state.
        m_webView.clearCache(true)
        m_webView.clearHistory()
        m_webView.clearFormData()
        WebStorage.getInstance().deleteAllData()

        val settings = m_webView.getSettings()
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // A fixed 100 percent zoom keeps page text from following the system font scale.
        settings.textZoom = 100
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = "utf-8"
        // Cookies are refused for every WebView in the process, since CookieManager is a shared
        // instance.
        CookieManager.getInstance().setAcceptCookie(false)

        m_webView.webViewClient = object : WebViewClient() {
            /** True for the configured domain and its subdomains. */
            private fun isOwnSite(url: Uri) = url.host.let { it == EnvironmentConst.domainName || it?.endsWith("." + EnvironmentConst.domainName) == true }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Base handling runs only for null URLs or URLs of the configured domain.
                if(url == null || isOwnSite(Uri.parse(url))) {
                    super.onPageStarted(view, url, favicon)
                }
            }

            // Returning true stops the WebView from loading the request; this callback is not
            // invoked for the activity's own loadUrl calls.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                // A link or redirect to another site is not followed, so no other site gets the bridge.
                return !isOwnSite(request.url)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Only the description is logged; the error code and failing URL are dropped.
                Log.e("WebView", "Error: $description")
            }

            override fun onReceivedError(view: WebView?, req: WebResourceRequest, err: WebResourceError) {
                // The newer overload forwards to the deprecated one, so both API levels log the
                // same way.
                onReceivedError(view, err.errorCode, err.description.toString(), req.url.toString())
            }
        }

        // Exposed to page scripts as window.AndroidApp; only the configured domain's pages load here.
        m_webView.addJavascriptInterface(JavaScriptBridge(this), "AndroidApp")
    }

    private fun loadUrl(url: String) {
        m_webView.loadUrl(url)
    }

    override fun runJs(js: String) {
        // post queues the evaluation on the view's UI thread, so runJs can be called from any
        // thread.
        m_webView.post {
            // For js "a=1" the result is "javascript:(function(){ a=1 })()", so declarations in
            // the snippet stay in the function scope.
            val wrapped = "javascript:(function(){ $js })()"
            m_webView.evaluateJavascript(wrapped, null)
        }
    }

    override fun displayMessage(type: String, message: String) {
        // The type argument is not used; every message shows as the same long snackbar over the
        // content view.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    override fun getContext(): Context = this

    override fun getActivity(): Activity = this

    override fun onConnectivityStatusChanged(connected: Boolean) {
        Log.i("WebviewActivity", "onConnectivityStatusChanged: "+connected)
        // Ignored in the background; a lost connection opens ConnectivityActivity, which finishes
        // on reconnect and returns here, where a true status schedules a new check.
        if(m_isInForeground) {
            if (connected) {
                ConnectivityChecker.scheduleCheck(this)
            } else {
                startActivity(Intent(this, ConnectivityActivity::class.java))
            }
        }
    }


    private fun setupListeners() {
        // Runs from both onCreate and onStart, and the last call wins the shared listener slot.
        MyApp.instance.connectivityListener = this
        m_connectionStateMonitor.enable()
    }

    private fun removeListeners() {
        // Called from onStop and again from onDestroy, so after onStop the activity gets no status
        // callbacks.
        MyApp.instance.connectivityListener = null
        m_connectionStateMonitor.disable()
    }

}
