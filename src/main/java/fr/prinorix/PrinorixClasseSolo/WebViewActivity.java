/*
 * Hosts the web app full screen in a WebView and gives its script the WebAppInterface bridge as
 * "AndroidApp". When the intent marks maintenance, it loads the maintenance page and turns every
 * connection check off. Otherwise it loads the main page and checks that the server is reachable
 * every 15 seconds. Connectivity changes reported by the app and failed checks open
 * CheckConnexionActivity. Lifecycle callbacks set m_isVisible, which keeps the periodic check and
 * the connectivity listener running only while the activity is in front.
 */
package fr.prinorix.PrinorixClasseSolo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import fr.prinorix.solo.core.MyApp;
import fr.prinorix.solo.interfaces.ConnectivityStatusReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends AppCompatActivity implements ConnectivityStatusReceiver{

    private WebView m_webView;
    private boolean m_isVisible, m_underMaintenance;
    private Timer m_testTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the system bars come back (the fullscreen flag is cleared), they are hidden
                // again 5 seconds later.
                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideSystemControls();
                        }
                    }, 5000);
            }
        });

        // Must be read before setIsVisible, which uses it to decide whether to register for
        // connectivity changes.
        m_underMaintenance = getIntent().getBooleanExtra("under_maintenance", false);

        hideSystemControls();
        setIsVisible(true);

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_web_view);

        m_webView = findViewById(R.id.webview);
        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only pages on the app's own domain are passed to the default handling.
                if (isOwnSite(Uri.parse(url))) {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A link or redirect to another site is not followed, so no other site gets the bridge.
                return !isOwnSite(request.getUrl());
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Any failed resource load starts a reachability check, which may open the
                // connection screen.
                checkConnection();
            }
        });

        // Page script reaches the bridge methods through the global name "AndroidApp".
        m_webView.addJavascriptInterface(new WebAppInterface(this), "AndroidApp");
        m_webView.setBackgroundColor(getResources().getColor(R.color.colorPrinorix));
        // This call overrides the previous one, so the background ends up black.
        m_webView.setBackgroundColor(Color.BLACK);

        // Cache and web storage are cleared and cookies refused, so each start loads the page
        // fresh with no stored web data.
        m_webView.clearCache(true);
        WebStorage.getInstance().deleteAllData();
        WebSettings settings = m_webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setTextZoom(100);

        CookieManager.getInstance().setAcceptCookie(false);

        if(m_underMaintenance){
            loadUrl(Configuration.url_maintenance());
        }
        else {
            loadUrl(Configuration.get_url_game());
            scheduleTest();
        }
    }

    private void scheduleTest() {
        // One periodic test at a time: the one before is cancelled, and each timer ends once run.
        if (m_testTimer != null)
            m_testTimer.cancel();
        final Timer timer = m_testTimer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each timer is cancelled inside its own run so its thread ends, and the chain
                // continues only while the activity is visible; pausing stops it after one more
                // tick.
                timer.cancel();
                if(m_isVisible){
                    checkConnection();
                    scheduleTest();
                }
            }
        }, 15000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        hideSystemControls();
        setIsVisible(true);

        // Checks at once on return and restarts the periodic chain; if the WebView was left on
        // another site, the main page is reloaded.
        checkConnection();
        if(!m_underMaintenance)
            scheduleTest();

        if(m_webView.getUrl() != null && !isOwnSite(Uri.parse(m_webView.getUrl())))
            loadUrl(Configuration.get_url_game());
    }

    private static boolean isOwnSite(Uri url) {
        String host = url.getHost();
        return host != null && (host.equals(Configuration.get_domain_name()) || host.endsWith("." + Configuration.get_domain_name()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        setIsVisible(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setIsVisible(false);
    }

    void setIsVisible(boolean isVisible){
        // Under maintenance the activity always counts as not visible and no connectivity listener
        // is kept.
        if(isVisible && !m_underMaintenance) {
            m_isVisible = true;
            MyApp.getInstance().setConnectivityListener(this);
        } else {
            m_isVisible = false;
            MyApp.getInstance().setConnectivityListener(null);
        }
    }

    @Override
    public void onConnectivityStatusChanged(boolean isConnected) {
        changeScreen(isConnected);
    }

    private void checkConnection(){
        if(!m_underMaintenance) {
            // The probe runs on a new timer thread with no delay so that the network check stays
            // off the UI thread; it targets port 80 of the configured IP.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    ConnectivityChecker.isServerReachable(Configuration.get_domain_ip(),80, new PostCheckConnectivityListener() {
                        @Override
                        public void onCheckServerConnexion(boolean isConnected) {
                            // check if connection is back
                            if (isConnected)
                                changeScreen(true);
                            else
                                changeScreen(false);
                        }
                    });
                }
            }, 0);
        }
    }

    private void changeScreen(boolean isConnected){
        // Only a lost connection acts; a restored one changes nothing here.
        if(!isConnected && !m_underMaintenance) {
            startActivity(new Intent(this, CheckConnexionActivity.class));
        }
    }

    private void hideSystemControls(){
        getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Loads with the WebView's current settings; the URL is not checked against isOwnSite.
     */
    private void loadUrl(String url){
        m_webView.loadUrl(url);
    }

    public WebView getWebView(){
        return m_webView;
    }

    // Snackbar pop-up
    public void showMessage(String type, String message){
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        switch (type){
            case "error":
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(), R.color.colorError));
                break;
        }

        snackbar.show();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
