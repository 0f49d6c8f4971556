/*
 * Stores premium account credentials, payment client details, a device token and a list of teacher
 * profile ids in the preferences exposed by appInfo, each under its own key. The two lists are
 * kept as JSON array text. Readers parse that text fresh on every call. Each writer reads the
 * whole list, changes the parsed copy, then writes the full text back with apply(). A change only
 * lasts once it is written back.
 */
package fr.prinorix.solo.core

import android.content.Context
import fr.prinorix.solo.constant.EnvironmentConst
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PremiumAccounts(private val ctx : Context) {
    val appInfo : AppInfo = AppInfo(ctx)
    /**
     * Get list of premium accounts
     */
    fun list(): JSONArray {
        // If the key is missing, the value falls back to "[]". Stored text that fails to parse
        // gives an empty array, so callers never get a JSONException from here.
        val contentList = appInfo.preferences.getString("premiumAccounts", "[]")!!
        return try {
            JSONArray(contentList)
        } catch (_: JSONException) {
            JSONArray()
        }
    }

    @Throws(JSONException::class)
    fun add(username: String, password: String) {
        val jsonArrayPremium = list()
        // Once the list holds EnvironmentConst.maxAccountRegister entries, new ones are dropped
        // without any signal to the caller.
        if (jsonArrayPremium.length() >= EnvironmentConst.maxAccountRegister)
            return
        val nbItems: Int = jsonArrayPremium.length()
        for (i in 0 until nbItems) {
            // Usernames are compared case-insensitively, so "Bob" is refused when "bob" is stored.
            // A duplicate returns without writing anything.
            if (username.lowercase() == jsonArrayPremium.getJSONObject(i).getString("username")
                    .lowercase()
            ) {
                return
            }
        }
        val objPremium = JSONObject()
        objPremium.put("username", username)
        objPremium.put("password", password)
        jsonArrayPremium.put(objPremium)
        val prefs = appInfo.preferences
        val editor = prefs.edit()
        editor.putString("premiumAccounts", jsonArrayPremium.toString())
        editor.apply()
    }

    @Throws(JSONException::class)
    fun removeByUsername(username: String) {
        val premiumList = list()
        var i = 0
        val size = premiumList.length()
        // Only the first case-insensitive match is removed. The list is written back even when
        // nothing matched.
        while (i < size) {
            if (username.lowercase() == premiumList.getJSONObject(i).getString("username").lowercase()) {
                premiumList.remove(i)
                break
            }
            i++
        }
        val prefs = appInfo.preferences
        val editor = prefs.edit()
        editor.putString("premiumAccounts", premiumList.toString())
        editor.apply()
    }


    ////////////////////////////////////
    /**
     *  Information for payment
     */
    // Client account
    fun getClientAccount(): String {
        val prefs = appInfo.preferences
        // Returns the JSON text saved by setClientAccount, or an empty string if nothing has been
        // saved.
        return prefs.getString("clientAccount", "")!!
    }

    // Device Token
    fun getDeviceToken(): String? {
        val prefs = appInfo.preferences
        return prefs.getString("deviceToken", null)
    }

    /**
     * Returns false only when building the JSON fails, and in that case nothing is written.
     */
    fun setClientAccount(firstName: String, lastName: String, email: String): Boolean {
        val clientAccount = JSONObject()
        try {
            clientAccount.put("firstName", firstName)
            clientAccount.put("lastName", lastName)
            clientAccount.put("email", email)
        } catch (e: JSONException) {
            e.printStackTrace()
            return false
        }
        val prefs = appInfo.preferences
        val editor = prefs.edit()
        editor.putString("clientAccount", clientAccount.toString())
        editor.apply()
        return true
    }

    fun setDeviceToken(deviceToken: String) {
        val prefs = appInfo.preferences
        val editor = prefs.edit()
        editor.putString("deviceToken", deviceToken)
        editor.apply()
    }

    /**
     *  For In app Payment
     */
    fun countRemainingPaidAccountsAndUnused(): Int {
        val prefs = appInfo.preferences
        // This method only reads the counter and nothing in this class writes it. An unset value
        // counts as 0.
        return prefs.getInt("cptCreatePremiumGP", 0)
    }

    @Throws(JSONException::class)
    fun addTheacherForInAppPaymentValidation(idProfil: Int) {
        val prefs = appInfo.preferences
        // The getter returns a freshly parsed array, so the id added below is kept only because
        // the text is saved afterwards.
        val listTeacher = listTeacherForInAppPayment
        val size = listTeacher.length()
        for (i in 0 until size) {
            // An id that is already present returns early, so each id is stored at most once.
            if (idProfil == listTeacher.getInt(i)) {
                return
            }
        }
        listTeacher.put(idProfil)
        val editor = prefs.edit()
        editor.putString("listTeacherInAppPaymentValidation", listTeacher.toString())
        editor.apply()
    }

    val listTeacherForInAppPayment: JSONArray
        get() {
            val sList = appInfo.preferences.getString("listTeacherInAppPaymentValidation", "[]")!!
            return try {
                JSONArray(sList)
            } catch (_: JSONException) {
                JSONArray()
            }
        }
}
