package fr.prinorix.solo

import android.widget.CheckBox
import android.widget.VideoView
import fr.prinorix.solo.activity.SplashActivity
import maintenance.MaintenanceServer
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Also the app's start in its host (README): the launcher activity from the manifest, a Wi-Fi
 * network up, the maintenance stand-in running, the splash video played to its end; then it prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherStartsTheSplashScreenThenAsksForThePolicy() {
        val server = MaintenanceServer.start(0, File("target/maintenance-state.properties").toPath())
        System.setProperty("prinorix.mainUrlPrefix", "http://127.0.0.1:${server.address.port}/")
        try {
            Host.network(true)
            val activity = Host.launch()
            assertTrue(activity is SplashActivity)
            assertNotNull(activity.findViewById<VideoView>(R.id.splashVideoView))
            Host.playVideoToEnd(activity)
            assertNotNull(Host.shownDialog()!!.findViewById<CheckBox>(R.id.chckBxAcceptPolicy))
            Host.printScreen(activity, File("target/screen.png"))
        } finally {
            server.stop(0)
            System.setProperty("prinorix.mainUrlPrefix", "http://127.0.0.1:9/")
        }
    }
}
