/*
 * Drives the game screen and the connection-lost screen in Robolectric, with the device's network
 * set through Host, and checks what they load, which screens they open and how they answer network
 * and server changes. Every screen is built through game or connectivityScreen, which keep its
 * controller so that close can pause, stop and destroy it after the test. opened drains the
 * started-activity queue, so each call sees only what was started since the previous one.
 * networkChange pushes onAvailable or onLost into registered callbacks and then runs the main
 * looper. Whether a probe succeeds depends on whether a GameServer is listening on port 80.
 */
package fr.prinorix.solo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import fr.prinorix.solo.activity.ConnectivityActivity
import fr.prinorix.solo.activity.WebviewActivity
import fr.prinorix.solo.constant.EnvironmentConst
import fr.prinorix.solo.core.Environment
import fr.prinorix.solo.core.JavaScriptBridge
import fr.prinorix.solo.core.MyApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private val app = Host.app
    /**
     * Every screen built by the helpers, in build order. A test that closes a screen itself
     * removes it from this list first, so that close does not run the lifecycle a second time.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun online() {
        Host.network(true)
        // EnvironmentConst is shared by every test in the process. It is set to 1 here and put
        // back to 15 in close, so repeated probes land within idleUntil's default ten-second wait.
        EnvironmentConst.checkConnectivityInterval = 1
    }

    /** Screens still open end, so that no probe outlives its test. */
    @After
    fun close() {
        controllers.forEach { it.pause().stop().destroy() }
        EnvironmentConst.checkConnectivityInterval = 15
    }

    /**
     * setup runs create, start and resume. under_maintenance picks the page that is loaded: the
     * game URL when false, the maintenance page when true.
     */
    private fun game(underMaintenance: Boolean): WebviewActivity =
        Robolectric.buildActivity(WebviewActivity::class.java,
            Intent(app, WebviewActivity::class.java).putExtra("under_maintenance", underMaintenance))
            .setup().also { controllers.add(it) }.get()

    private fun connectivityScreen(): ActivityController<ConnectivityActivity> =
        Robolectric.buildActivity(ConnectivityActivity::class.java).setup().also { controllers.add(it) }

    /** The screens that [activity] opened since the last look. */
    private fun opened(activity: Activity): Set<String> =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component!!.className }.toSet()

    /**
     * Null when no snackbar is showing, because findViewById finds no snackbar_text view.
     */
    private fun snackbar(activity: Activity) =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    /** The device reports a network change to [callbacks], by default every one registered. */
    private fun networkChange(connected: Boolean, callbacks: Collection<ConnectivityManager.NetworkCallback> = shadowOf(cm).networkCallbacks.toList()) {
        // activeNetwork must be non-null even when a loss is reported, so the host network must be
        // up; online makes sure of that.
        callbacks.forEach { if (connected) it.onAvailable(cm.activeNetwork!!) else it.onLost(cm.activeNetwork!!) }
        // Callbacks may post work to the main thread, and idle runs it before the caller asserts.
        Host.idle()
    }

    @Test
    fun gameScreenLoadsTheGameWithTheBridgeAndProbesTheServerAgainWhileItAnswers() {
        // Threads alive before the screen opens, so that the later check counts only the "pool-"
        // threads this test started.
        val before = Thread.getAllStackTraces().keys
        GameServer().use { server ->
            val game = game(underMaintenance = false)
            assertEquals(Environment.gameUrl, shadowOf(game.m_webView).lastLoadedUrl)
            assertTrue(shadowOf(game.m_webView).getJavascriptInterface("AndroidApp") is JavaScriptBridge)
            val client = shadowOf(game.m_webView).webViewClient
            // false means the WebView keeps the link: a page on the game's own domain stays in the
            // app, while any other site is handled outside and returns true.
            assertFalse(client.shouldOverrideUrlLoading(game.m_webView, Host.linkTo("https://solo.${EnvironmentConst.domainName}/index.html")))
            assertTrue(client.shouldOverrideUrlLoading(game.m_webView, Host.linkTo("https://www.example.org/")))
            // Two or more probes show that probing goes on while the server keeps answering.
            Host.idleUntil { server.probes.get() >= 2 }
            assertEquals(setOf<String>(), opened(game))
            // Removed from controllers before it is destroyed, so close does not destroy it again.
            controllers.removeAt(0).pause().stop().destroy()
            // each scheduled probe's thread ends once it has run
            Host.idleUntil { Host.threadsSince(before, "pool-").isEmpty() }
        }
    }

    @Test
    fun gameScreenStartsAndStopsOnce() {
        val events = mutableListOf<String>()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { events.add("start") }
            override fun onActivityStopped(activity: Activity) { events.add("stop") }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        game(underMaintenance = true)
        // setup already started the screen once. Pausing, stopping and starting it again must add
        // exactly one stop and one start, so the expected list is start, stop, start.
        controllers.single().pause().stop().start().resume()
        assertEquals(listOf("start", "stop", "start"), events)
    }

    @Test
    fun serverNotAnsweringOpensTheConnectionLostScreen() {
        val game = game(underMaintenance = false)
        // No GameServer is listening here, so the probe fails. The test waits until a screen has
        // been started and then expects it to be only ConnectivityActivity.
        Host.idleUntil { shadowOf(game).peekNextStartedActivity() != null }
        assertEquals(setOf(ConnectivityActivity::class.java.name), opened(game))
    }

    @Test
    fun maintenancePageRunsNoProbe() {
        val game = game(underMaintenance = true)
        assertEquals(Environment.maintenancePageUrl, shadowOf(game.m_webView).lastLoadedUrl)
        // Real time passes first, so that any probe thread has time to run and post its result;
        // idle then delivers whatever was posted.
        Thread.sleep(2500)
        Host.idle()
        assertEquals(setOf<String>(), opened(game))
    }

    @Test
    fun networkLostOpensTheConnectionLostScreenOnlyWhileTheGameIsInFront() {
        val game = game(underMaintenance = true)
        assertSame(game, MyApp.instance.connectivityListener)
        // Callbacks already registered before the broadcasts, so that the difference below holds
        // only what the broadcasts added.
        val monitors = shadowOf(cm).networkCallbacks.toSet()
        // Two identical broadcasts must register a single new callback, which the size check below
        // asserts.
        repeat(2) { app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }
        Host.idle()
        val receivers = shadowOf(cm).networkCallbacks - monitors
        assertEquals(1, receivers.size)
        // Only the callback added by the broadcasts hears the loss, and that alone opens the
        // connection-lost screen.
        networkChange(connected = false, receivers)
        assertEquals(setOf(ConnectivityActivity::class.java.name), opened(game))

        controllers.single().pause().stop()
        // Once stopped, the game is no longer the listener, so a loss reported to every callback
        // opens nothing.
        assertNull(MyApp.instance.connectivityListener)
        networkChange(connected = false)
        assertEquals(setOf<String>(), opened(game))
        // Brought back to resumed, so close can pause it from the state it expects.
        controllers.single().start().resume()
    }

    @Test
    fun retryChecksTheNetworkThenTheServerAndClosesOnceItAnswers() {
        val screen = connectivityScreen().get()
        // Expected fonts: extrabold for the title, regular for the text and for the button.
        val fonts = listOf(R.id.titleView, R.id.textView, R.id.btnRetry).map { screen.findViewById<TextView>(it).typeface }
        assertEquals(listOf(ResourcesCompat.getFont(screen, R.font.marianne_extrabold), ResourcesCompat.getFont(screen, R.font.marianne_regular),
            ResourcesCompat.getFont(screen, R.font.marianne_regular)), fonts)
        Host.network(false)
        screen.findViewById<Button>(R.id.btnRetry).performClick()
        Host.idle()
        assertEquals(app.getString(R.string.no_internet), snackbar(screen))
        // With no network, the retry fails at once without disabling the button.
        assertTrue(screen.findViewById<Button>(R.id.btnRetry).isEnabled)

        Host.network(true)
        val online = connectivityScreen().get()
        val retry = online.findViewById<Button>(R.id.btnRetry)
        val spinner = online.findViewById<View>(R.id.pingSpinner)
        retry.performClick()
        // With the network up, the retry probes the server. The button stays disabled and the
        // spinner shows until the probe ends.
        assertFalse(retry.isEnabled)
        assertEquals(View.VISIBLE, spinner.visibility)
        Host.idleUntil { retry.isEnabled }
        assertEquals(View.INVISIBLE, spinner.visibility)
        // No server is listening, so the probe fails with the same no_internet message and the
        // screen stays open.
        Host.idleUntil { snackbar(online) == app.getString(R.string.no_internet) }
        assertFalse(online.isFinishing)

        GameServer().use {
            retry.performClick()
            // With a server answering, the retry closes the screen.
            Host.idleUntil { online.isFinishing }
        }
    }

    @Test
    fun networkComingBackClosesTheConnectionLostScreen() {
        val screen = connectivityScreen().get()
        assertSame(screen, MyApp.instance.connectivityListener)
        // A network coming back is reported to every callback, and that alone finishes the screen.
        networkChange(connected = true)
        assertTrue(screen.isFinishing)
    }
}
