/*
 * These Robolectric tests drive the older version's activities (startup screen, connection-error
 * screen, game web view) and check which activity each one starts, which dialog it shows, what it
 * writes to SharedPreferences and which "Timer-" threads stay alive. Activities are built straight
 * from their classes, and helpers fire the intro video's completion, mark the privacy policy
 * accepted and read the shown dialog's texts. Checks run on timer threads and post their results
 * to the main looper, so the tests wait with Thread.sleep and Host.idleUntil. The maintenance and
 * game tests run local servers (MaintenanceServer, GameServer) that the app reaches instead of the
 * network.
 */
package fr.prinorix.solo

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView
import fr.prinorix.PrinorixClasseSolo.CheckConnexionActivity
import fr.prinorix.PrinorixClasseSolo.Configuration
import fr.prinorix.PrinorixClasseSolo.StartupActivity
import fr.prinorix.PrinorixClasseSolo.WebViewActivity
import fr.prinorix.solo.core.MyApp
import maintenance.MaintenanceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import fr.prinorix.PrinorixClasseSolo.R as OldR

/** The older version's screens, built as the manifest declares them. */
@RunWith(RobolectricTestRunner::class)
class OlderVersionTest {
    private val app = Host.app
    private val rateUs get() = app.getSharedPreferences("RateUs", 0)

    private fun startup(): StartupActivity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()

    private fun policyAccepted() = app.getSharedPreferences("PrivacyPolicy", 0).edit().putBoolean("acceptsPrivacyPolicy", true).commit()

    private fun videoEnds(activity: Activity) {
        // The completion listener held by the VideoView shadow is called directly, so the startup
        // screen goes on as if the intro video had ended, and Host.idle then runs whatever it
        // posted.
        shadowOf(activity.findViewById<VideoView>(OldR.id.videoView)).onCompletionListener.onCompletion(null)
        Host.idle()
    }

    /**
     * Throws if no dialog is shown, so call it only after a step that opens one.
     */
    private fun shownTexts() = Host.texts(Host.shownDialog()!!.window!!.decorView)

    @Test
    fun startupOpensTheMaintenancePageEachTimeAndNothingBeforeThePolicy() {
        // The state file sets this app's ID to 1, so the server answers {"under_maintenance": 1}.
        val state = File.createTempFile("maintenance", ".properties").apply { writeText("${Configuration.appID()}=1\n") }
        // Port 0 lets the system choose a free port, which is then read back from server.address.
        val server = MaintenanceServer.start(0, state.toPath())
        System.setProperty("prinorix.mainUrlPrefix", "http://127.0.0.1:${server.address.port}/")
        try {
            Host.network(true)
            val early = startup()
            // Building the startup screen registers it as the app's connectivity listener.
            assertSame(early, MyApp.instance.connectivityListener)
            MyApp.instance.connectivityListener!!.onConnectivityStatusChanged(true)
            // The second leaves time for a check running off the main thread; with the policy not
            // yet accepted, nothing may be started afterwards.
            Thread.sleep(1000)
            Host.idle()
            assertNull(shadowOf(early).nextStartedActivity)

            policyAccepted()
            val screen = startup()
            // This runs twice to show that the maintenance page opens on each launch, not only on
            // the first.
            repeat(2) {
                videoEnds(screen)
                Host.idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
                val game = shadowOf(screen).nextStartedActivity
                assertEquals(WebViewActivity::class.java.name, game.component!!.className)
                assertTrue(game.getBooleanExtra("under_maintenance", false))
            }
        } finally {
            server.stop(0)
            state.delete()
            // The prefix goes back to port 9 on loopback, so later tests don't reach this stopped
            // server.
            System.setProperty("prinorix.mainUrlPrefix", "http://127.0.0.1:9/")
        }
    }

    @Test
    fun ratingPopupClosesOnRateAndOnBackAndTheLaunchGoesOn() {
        policyAccepted()
        Host.network(false)
        // A counter of 2 makes the rating popup appear on this launch. Closing it with back leaves
        // 1, as asserted below.
        rateUs.edit().putInt("rateCounter", 2).commit()
        videoEnds(startup())
        Host.shownDialog()!!.onBackPressed()
        Host.idle()
        assertTrue("Problème de connexion" in shownTexts())
        assertEquals(1, rateUs.getInt("rateCounter", -1))

        rateUs.edit().putInt("rateCounter", 2).commit()
        val screen = startup()
        videoEnds(screen)
        val popup = Host.shownDialog()!!
        // Choosing the third star and then confirming stores a rate of 3 and opens the store page
        // through the market URI.
        popup.findViewById<ImageButton>(OldR.id.rate3).performClick()
        popup.findViewById<Button>(OldR.id.btnRate).performClick()
        Host.idle()
        assertFalse(popup.isShowing)
        assertEquals(3, rateUs.getInt("rate", 0))
        assertEquals("market://details?id=${app.packageName}", shadowOf(screen).nextStartedActivity.dataString)
        // With the network off, the launch goes on to the connection-problem dialog.
        assertTrue("Problème de connexion" in shownTexts())
    }

    @Test
    fun connectionErrorRetryShowsItsResultOnTheMainThreadAndEndsItsTimer() {
        Host.network(false)
        val before = Thread.getAllStackTraces().keys
        val screen = Robolectric.buildActivity(CheckConnexionActivity::class.java).setup().get()
        val retry = screen.findViewById<Button>(OldR.id.btnRetry)
        retry.performClick()
        // the check has run on its timer's thread; its result waits for the main thread
        Thread.sleep(1000)
        // The button stays disabled until the result has been handled on the main looper.
        assertFalse(retry.isClickable)
        Host.idleUntil { retry.isClickable }
        Host.idleUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Problème de connexion" }
        // The retry's timer thread must end once its result has been shown.
        Host.idleUntil { Host.threadsSince(before, "Timer-").isEmpty() }
    }

    @Test
    fun gameScreenFollowsNoLinkAwayAndProbesAgainAfterAPause() {
        val before = Thread.getAllStackTraces().keys
        GameServer().use { server ->
            val controller = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)).setup()
            val web = controller.get().webView
            val client = shadowOf(web).webViewClient
            // The game's own URL loads inside the view (false), while an outside link is
            // intercepted (true) and not followed.
            assertFalse(client.shouldOverrideUrlLoading(web, Host.linkTo(Configuration.get_url_game())))
            assertTrue(client.shouldOverrideUrlLoading(web, Host.linkTo("https://www.example.org/")))
            Host.idleUntil { server.probes.get() >= 1 }
            controller.pause()
            // the periodic check comes while paused
            Thread.sleep(16_000)
            val probes = server.probes.get()
            controller.resume()
            // at once, then 15 seconds later; one timer stays, for the next check
            Host.idleUntil(20) { server.probes.get() >= probes + 2 }
            // At most one timer thread may be left after resuming.
            Host.idleUntil { Host.threadsSince(before, "Timer-").size <= 1 }
            controller.pause().stop().destroy()
        }
    }
}
