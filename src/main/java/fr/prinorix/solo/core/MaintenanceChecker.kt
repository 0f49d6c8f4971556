package fr.prinorix.solo.core

import fr.prinorix.solo.interfaces.MaintenanceStatusReceiver

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Vérifier si l'application est actuellement en maintenance
 *
 * @property receiver MaintenanceStatusReceiver
 */
class MaintenanceChecker(private val receiver: MaintenanceStatusReceiver) : Thread("MaintenanceChecker") {
    override fun run() {
        try {
            val data = getDataFromUrl(Environment.maintenanceWSUrl)
            // A null body becomes an empty string, which makes JSONObject throw JSONException, so
            // it falls through to the fallback below.
            val json = JSONObject(data ?: "")
            val status = json.getInt("under_maintenance")
            // Only the value 1 means maintenance; any other integer means the service is
            // available.
            sendStatus(status == 1)
            return
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // On any network or parsing failure the app is reported as under maintenance.
        sendStatus(true)
    }

    /**
     * Récupérer le résultat de la requête appelant le web service
     *
     * @param url String
     * @return String?
     */
    private fun getDataFromUrl(url: String): String? {
        val stream = URL(url).openStream()
        try {
            val r = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
            // The read error is caught here and turns into null; the stream is still closed in
            // finally.
            return readAll(r)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            stream.close()
        }
        return null
    }

    /**
     * Récupérer le contenu de la réponse
     *
     * @param rd BufferedReader
     * @return String
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun readAll(rd: BufferedReader): String {
        val sb = StringBuilder()
        var cp: Int
        // Reads one char at a time until -1 (end of stream).
        while (rd.read().also { cp = it } != -1) {
            sb.append(cp.toChar())
        }
        return sb.toString()
    }

    /**
     * Envoyer le statut du Maintenance Checker
     *
     * @param status Boolean
     */
    private fun sendStatus(status: Boolean) {
        val activity = receiver.getActivity()
        // The receiver is always called on the UI thread because this method runs on the checker's
        // own thread.
        activity.runOnUiThread { receiver.onMaintenanceStatusChanged(status) }
    }
}
