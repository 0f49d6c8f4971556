/*
 * Background thread that downloads the maintenance JSON, reads its under_maintenance string and
 * passes it to StartupActivity.isUnderMaintenance on the UI thread. checkMaintenance creates and
 * starts a new instance for each check. On a network or JSON error it only prints the stack trace,
 * so the parent activity gets no callback.
 */
package fr.prinorix.PrinorixClasseSolo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadServer extends Thread {

    StartupActivity m_parent;

    public ThreadServer(StartupActivity parent) {
        super("ThreadServer");
        m_parent = parent;
    }

    public void run() {
        try {
            //mise à jour des données
            JSONObject data = readJsonFromUrl(Configuration.url_check_maintenance());
            // getString throws JSONException when the key is missing, which ends the run without a
            // result.
            String _under_maintenance = data.getString("under_maintenance");

            showResult(_under_maintenance);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized void showResult(final String _under_maintenance) {
        // The result is posted to the UI thread because isUnderMaintenance starts activities and
        // shows dialogs.
        m_parent.runOnUiThread ( new Runnable() {
            @Override
            public void run() {
                m_parent.isUnderMaintenance(_under_maintenance);
            }
        });
    }

    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        // Reads one character at a time until read returns -1; the BufferedReader passed in makes
        // these single-character reads cheap.
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    public JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        // The stream is closed in the finally block even when decoding or parsing fails; the body
        // is decoded as UTF-8.
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        } finally {
            is.close();
        }
    }
}
