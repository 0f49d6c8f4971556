/*
 * Host contract for a JavaScript bridge: Activity, Context, script execution and typed message
 * display.
 */
package fr.prinorix.solo.interfaces

import android.app.Activity
import android.content.Context

interface JavaScriptBridgeReceiver {
    fun getActivity(): Activity
    fun getContext(): Context
    fun runJs(js: String)
    fun displayMessage(type: String, message: String)
}
