/*
 * Asks the web layer behind the receiver whether a newer version exists, and shows an update
 * prompt that cannot be closed.
 */
package fr.prinorix.solo.core

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import fr.prinorix.solo.R
import fr.prinorix.solo.interfaces.JavaScriptBridgeReceiver
import org.json.JSONException
import org.json.JSONObject

class Updater(private val receiver : JavaScriptBridgeReceiver){
    @Throws(JSONException::class)
    fun checkUpdate(){
        val context = receiver.getContext()
        val appId = context.packageName
        val version = AppInfo(context).version
        val args = JSONObject()
        args.put("appId", appId)
        args.put("appVersion", version)
        args.put("platform", "android")
        // The JSONObject's text, such as {"appId":…,"appVersion":…,"platform":"android"}, is
        // placed inline as the call's object argument.
        receiver.runJs("Prinorix.api.checkVersion($args)")
    }

    fun displayUpdate(){
        val context = receiver.getContext()
        AlertDialog.Builder(context)
            .setTitle(R.string.app_update_title)
            .setMessage(R.string.app_update_content)
            .setCancelable(false)
            .setPositiveButton(R.string.download_now) { _: DialogInterface?, _: Int ->
                PlayStoreClient.openPlayStore(context)
                // Pressing the button closes the dialog, so it is shown again at once. Since it is
                // not cancelable, it stays on screen.
                displayUpdate()
            }
            .show()
    }
}
