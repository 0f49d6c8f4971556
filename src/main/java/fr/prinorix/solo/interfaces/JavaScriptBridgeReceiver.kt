package fr.prinorix.solo.interfaces

import android.app.Activity
import android.content.Context

/**
 * Implementers expose both an Activity and a Context; runJs receives raw script text to execute.
 */
interface JavaScriptBridgeReceiver {
    val activity: Activity
    val context: Context
    fun runJs(js: String)
    fun displayMessage(type: String, message: String)
}
