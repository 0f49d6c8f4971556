/*
 * Reports the app's version and settings, and gathers them with premium-account data from
 * PremiumAccounts into one JSON object. Both version and preferences are getters, so they are
 * fetched again on every access.
 */
package fr.prinorix.solo.core

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import fr.prinorix.solo.constant.SettingsConst
import fr.prinorix.solo.enums.EnvironmentMode
import org.json.JSONException
import org.json.JSONObject

class AppInfo(private val ctx: Context) {

    /**
     * Falls back to a fixed placeholder text when the package lookup fails, so callers never see
     * the exception.
     */
    val version: String get() {
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "(inconnue)"
        }
    }

    val preferences: SharedPreferences get() = ctx.getSharedPreferences(SettingsConst.Startup, Context.MODE_PRIVATE)

    /**
     * A missing key counts as allowed, so payment stays on until false is stored.
     */
    fun isInAppPaymentAllowed() : Boolean {
        return preferences.getBoolean(SettingsConst.AllowInAppPayment, true)
    }

    /**
     * A JSONException stops the filling at the failing key, and the object is still returned with
     * the keys put before it.
     */
    fun getFullData() : JSONObject {
        val accounts = PremiumAccounts(ctx)
        val obj = JSONObject()
        try {
            obj.put("version", version)
            obj.put("osVersion", Build.VERSION.RELEASE)
            obj.put("isDev", Environment.currentEnv == EnvironmentMode.Development)
            obj.put("count", accounts.countRemainingPaidAccountsAndUnused())
            obj.put("gpUsers", accounts.list())
            obj.put("deviceToken", accounts.getDeviceToken())
            obj.put("clientAccount", accounts.getClientAccount())
            obj.put("allowInAppPayment", isInAppPaymentAllowed())
            obj.put("listTeacherInAppPaymentValidation", accounts.listTeacherForInAppPayment)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return obj
    }

}
