/*
 * Follows the launch from the splash video through the privacy policy, the rating prompt, the
 * connectivity check and the maintenance query up to the game screen. The launch's decisions come
 * from the "PrivacyPolicy" and "RateThisApp" preferences. Those preferences stay from one launch
 * to the next within a test, which is how repeated launches count RateDelay down. gameScreenOpened
 * waits for the started screen and checks that it is WebviewActivity and that the splash is
 * finishing. underMaintenance points the prinorix.mainUrlPrefix property at a given server for one
 * launch and then restores it.
 */
package fr.prinorix.solo

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import fr.prinorix.solo.activity.WebviewActivity
import maintenance.MaintenanceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVideoView
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {
    private val app = Host.app
    private val rating get() = app.getSharedPreferences("RateThisApp", 0)

    @Before
    fun online() = Host.network(true)

    /**
     * Lets a test skip the policy dialog; commit makes the value visible to the next launch at
     * once.
     */
    private fun policyAccepted() = app.getSharedPreferences("PrivacyPolicy", 0).edit().putBoolean("PrivacyPolicyAgreed", true).commit()

    private fun launchToVideoEnd(): Activity = Host.launch().also { Host.playVideoToEnd(it) }

    /**
     * Null both when no dialog shows and when the dialog showing has no rate1 star, that is, when
     * it is not the rating prompt.
     */
    private fun rateDialog() = Host.shownDialog()?.takeIf { it.findViewById<View>(R.id.rate1) != null }

    /** The game screen that the launch opens, once the maintenance answer is in. */
    private fun gameScreenOpened(splash: Activity): Intent {
        // The maintenance answer comes from another thread, so the looper runs until a screen has
        // been started.
        Host.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, intent.component!!.className)
        assertTrue(splash.isFinishing)
        return intent
    }

    @Test
    fun splashPlaysItsVideoSetsItsBackgroundOncePreparedAndChecksThePolicyAtTheEnd() {
        val splash = Host.launch()
        val video = shadowOf(splash.findViewById<VideoView>(R.id.splashVideoView))
        // The video comes from the splash_logo raw resource, whose id ends the path.
        assertTrue(video.videoPath.endsWith("/${R.raw.splash_logo}"))
        val layout = splash.findViewById<View>(R.id.splashLayout)
        // No background until the video is prepared; after that it is the splashBg color and
        // playback has started.
        assertNull(layout.background)
        video.onPreparedListener.onPrepared(null)
        assertEquals(app.getColor(R.color.splashBg), (layout.background as ColorDrawable).color)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // The policy is asked only once the video has completed.
        assertNull(Host.shownDialog())
        video.onCompletionListener.onCompletion(null)
        Host.idle()
        assertTrue(Host.shownDialog()!!.findViewById<View>(R.id.chckBxAcceptPolicy) != null)
    }

    @Test
    fun policyContinuesOnlyOnceTickedStoresTheAcceptanceAndIsNotAskedAgain() {
        val splash = launchToVideoEnd()
        val dialog = Host.shownDialog() as AlertDialog
        val accept = dialog.findViewById<CheckBox>(R.id.chckBxAcceptPolicy)!!
        val continuer = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.continuer), continuer.text.toString())
        // Continue follows the checkbox: it is disabled until the box is ticked and disabled again
        // when the box is unticked.
        assertFalse(continuer.isEnabled)
        accept.performClick()
        assertTrue(continuer.isEnabled)
        accept.performClick()
        assertFalse(continuer.isEnabled)
        accept.performClick()
        continuer.performClick()
        Host.idle()
        assertFalse(dialog.isShowing)
        assertTrue(app.getSharedPreferences("PrivacyPolicy", 0).getBoolean("PrivacyPolicyAgreed", false))
        // the launch goes on: the rating delay counts down, then the game screen opens
        assertEquals(2, rating.getInt("RateDelay", 3))
        gameScreenOpened(splash)

        val later = launchToVideoEnd()
        // Acceptance is stored, so a later launch goes straight on without the policy dialog.
        assertNull(Host.shownDialog())
        gameScreenOpened(later)
    }

    @Test
    fun ratingIsAskedOnceTheDelayRunsOutAndLaterAsksAgain() {
        policyAccepted()
        // Offline, each launch stops at the connectivity dialog, so many launches can run in one
        // test without opening the game.
        Host.network(false)
        repeat(3) {
            launchToVideoEnd()
            assertNull(rateDialog())
        }
        // Three launches bring the delay from 3 to 2, 1 and 0 without a prompt. The fourth launch,
        // with the delay at 0, shows it.
        assertEquals(0, rating.getInt("RateDelay", 3))
        launchToVideoEnd()
        rateDialog()!!.findViewById<Button>(R.id.btnRateLater).performClick()
        // Later leaves the delay at 0 and RateDone false, so the next launch asks again.
        assertEquals(0, rating.getInt("RateDelay", 3))
        assertFalse(rating.getBoolean("RateDone", true))
        // the launch went on to the connectivity check
        assertEquals(app.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        launchToVideoEnd()
        val offline = ShadowAlertDialog.getLatestAlertDialog()
        // the back key closes the prompt as Later does, and the launch goes on
        rateDialog()!!.onBackPressed()
        Host.idle()
        assertNull(rateDialog())
        // A new connection-error dialog shows after the back key, so the launch went on.
        assertNotSame(offline, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        launchToVideoEnd()
        assertTrue(rateDialog() != null)
    }

    @Test
    fun rateNowFillsTheStarsStoresTheRatingAndOpensTheStorePage() {
        policyAccepted()
        // A delay of 0 makes the prompt show on this launch.
        rating.edit().putInt("RateDelay", 0).commit()
        val splash = launchToVideoEnd()
        val dialog = rateDialog()!!
        val stars = listOf(R.id.rate1, R.id.rate2, R.id.rate3, R.id.rate4, R.id.rate5).map { dialog.findViewById<ImageButton>(it) }
        stars[2].performClick()
        // Tapping the third star fills stars one to three and leaves four and five empty.
        assertEquals(listOf(R.drawable.ic_star_filled, R.drawable.ic_star_filled, R.drawable.ic_star_filled, R.drawable.ic_star, R.drawable.ic_star),
            stars.map { shadowOf(it.background).createdFromResId })
        dialog.findViewById<Button>(R.id.btnRateNow).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(rating.getBoolean("RateDone", false))
        // Rate now sets RateDone and resets the delay to 3. A later launch then shows no prompt,
        // and the store page opens before the game screen.
        assertEquals(3, rating.getInt("RateDelay", 0))
        val store = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
        gameScreenOpened(splash)
        launchToVideoEnd()
        assertNull(rateDialog())
    }

    @Test
    fun offlineAsksToRetryUntilTheNetworkIsBackOrToAbandon() {
        policyAccepted()
        Host.network(false)
        val splash = launchToVideoEnd()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.please_check_connection), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        // Retry while still offline shows a new dialog instead of reusing the old one.
        assertNotSame(dialog, again)
        assertTrue(again.isShowing)
        Host.network(true)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        gameScreenOpened(splash)

        Host.network(false)
        val abandoned = launchToVideoEnd()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertTrue(abandoned.isFinishing)
        // The negative button finishes the splash without starting any screen.
        assertNull(shadowOf(abandoned).nextStartedActivity)
    }

    /** The game screen's under_maintenance as the launch sets it, for a maintenance web service at [url]. */
    private fun underMaintenance(url: String): Boolean {
        System.setProperty("prinorix.mainUrlPrefix", url)
        try {
            return gameScreenOpened(launchToVideoEnd()).getBooleanExtra("under_maintenance", false)
        } finally {
            // Put back whatever the launch returns, so later launches in the same process use the
            // same maintenance address.
            System.setProperty("prinorix.mainUrlPrefix", "http://127.0.0.1:9/")
        }
    }

    @Test
    fun maintenanceAnswerChoosesTheGameOrTheMaintenancePage() {
        policyAccepted()
        // RateDone true keeps the rating prompt from stopping these launches.
        rating.edit().putBoolean("RateDone", true).commit()
        val state = File.createTempFile("maintenance", ".properties")
        val server = MaintenanceServer.start(0, state.toPath())
        val url = "http://127.0.0.1:${server.address.port}/"
        try {
            state.writeText("APP_ID_PLACEHOLDER=0\n")
            // The state file decides the answer: 0 gives the game, 1 gives the maintenance page,
            // and an unreadable value also gives the maintenance page.
            assertFalse(underMaintenance(url))
            state.writeText("APP_ID_PLACEHOLDER=1\n")
            assertTrue(underMaintenance(url))
            state.writeText("APP_ID_PLACEHOLDER=unreadable\n")
            assertTrue(underMaintenance(url))
        } finally {
            server.stop(0)
            state.delete()
        }
        // A port taken and then released at once, so nothing listens there. The failed query also
        // opens the game screen with under_maintenance true.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(underMaintenance("http://127.0.0.1:$closedPort/"))
    }
}
