package fr.prinorix.solo

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** The host's part, done by the tests: the device's network, the splash video, time passing. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A Wi-Fi network with Internet, or none. */
    fun network(up: Boolean) {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        if (!up) return cm.setActiveNetworkInfo(null)
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        cm.setNetworkCapabilities(app.getSystemService(ConnectivityManager::class.java).activeNetwork, caps)
    }

    /** Starts the manifest's launcher activity the way the launcher does. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The splash video gets ready, plays and ends. */
    fun playVideoToEnd(activity: Activity) {
        val video = shadowOf(activity.findViewById<VideoView>(R.id.splashVideoView))
        video.onPreparedListener.onPrepared(null)
        video.onCompletionListener.onCompletion(null)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread, its clock going on, until [done], while other threads do their part. */
    fun idleUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The threads named [prefix]... that are alive and were not in [before]. */
    fun threadsSince(before: Set<Thread>, prefix: String) =
        Thread.getAllStackTraces().keys.filter { it.isAlive && it !in before && it.name.startsWith(prefix) }

    /** A tap on a link to [url] in the page's main frame. */
    fun linkTo(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else listOf()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /** Prints what the screen shows and, where native graphics renders, saves it as a PNG. */
    fun printScreen(activity: Activity, png: File) {
        val dialog = shownDialog()
        println("screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        dialog?.let { d -> println("dialog:"); texts(d.window!!.decorView).forEach { println("  $it") } }
        try {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            dialog?.window?.decorView?.let { d ->
                canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
                d.draw(canvas)
            }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: $png")
        } catch (e: Throwable) {
            println("no picture: $e")
        }
    }
}

/** Listens on port 80 of this machine, as the game server that the probe reaches; counts probes. */
class GameServer : AutoCloseable {
    private val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 80)) }
    val probes = AtomicInteger()

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching { socket.accept().close(); probes.incrementAndGet() }
        }
    }

    override fun close() = socket.close()
}

/** Keeps every script that the app runs in the page. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
