/*
 * Acts as the game page on the AndroidApp bridge: each test calls JavaScriptBridge methods
 * directly and reads back the scripts the app evaluates in the WebView, which RecordingWebView
 * records. Before each test a new WebviewActivity is opened and the bridge registered under
 * "AndroidApp" is taken from its WebView. scripts() runs the main looper, unwraps what was
 * recorded and clears the record, so each call sees only new scripts. Stored state lives in the
 * "Startup" preferences: saved accounts, the client account and the paid-account counter
 * cptCreatePremiumGP. Store answers are fed through the billing client's listener, which is
 * reached by reflection.
 */
package fr.prinorix.solo

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import fr.prinorix.solo.activity.WebviewActivity
import fr.prinorix.solo.core.JavaScriptBridge
import fr.prinorix.solo.core.PlayStoreClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** The game page's part: calls on AndroidApp, and the scripts that come back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class JavaScriptBridgeTest {
    private val app = Host.app
    /**
     * The device's Android release, as the app puts it into the scripts and data it sends.
     */
    private val os = Build.VERSION.RELEASE
    private val startup get() = app.getSharedPreferences("Startup", 0)
    private lateinit var controller: ActivityController<WebviewActivity>
    private lateinit var game: WebviewActivity
    private lateinit var page: JavaScriptBridge

    @Before
    fun openTheGame() {
        // The network is up before the game opens, as in normal use.
        Host.network(true)
        controller = Robolectric.buildActivity(WebviewActivity::class.java, Intent(app, WebviewActivity::class.java)).setup()
        game = controller.get()
        // The cast fails with ClassCastException if the interface is anything other than a
        // JavaScriptBridge.
        page = shadowOf(game.m_webView).getJavascriptInterface("AndroidApp") as JavaScriptBridge
    }

    @After
    fun closeTheGame() {
        controller.pause().stop().destroy()
    }

    /** The scripts run in the page since the last look, unwrapped. */
    private fun scripts(): List<String> {
        // Bridge calls may post their evaluateJavascript to the main thread, so the looper runs
        // before the record is read.
        Host.idle()
        val all = Shadow.extract<RecordingWebView>(game.m_webView).scripts
        // Each prefix and suffix is removed only when it is present, so bare scripts pass through
        // unchanged. For example, "javascript:(function(){ X })()" becomes "X". The record is
        // cleared after mapping.
        return all.map { it.removePrefix("javascript:(function(){ ").removeSuffix(" })()") }.also { all.clear() }
    }

    private fun snackbar() = game.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * 0 when the key has never been written.
     */
    private fun counter() = startup.getInt("cptCreatePremiumGP", 0)

    /**
     * commit writes at once, so the bridge reads the new value on its next call.
     */
    private fun setCounter(n: Int) = startup.edit().putInt("cptCreatePremiumGP", n).commit()

    /**
     * getDeclaredField sees only fields declared on the object's own runtime class and throws
     * NoSuchFieldException if the name is absent. The cast to T is unchecked.
     */
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    private val store: PlayStoreClient get() = field(page, "m_playStoreClient")

    /** The store answers a purchase as paid: only a test can do this. */
    private fun storePays(token: String) {
        // The purchases listener held by the store's BillingClient is the same path the store's
        // real answer takes.
        val listener: PurchasesUpdatedListener = field(field<BillingClient>(store, "m_billingClient"), "listener")
        // One purchase in state PURCHASED for product comptepremiumgpsolo, carrying the given
        // token, with response code OK.
        listener.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK),
            listOf(Purchase(token, Purchase.PurchaseState.PURCHASED, listOf("comptepremiumgpsolo"))))
    }

    /**
     * scripts() clears the record on every call, so the scripts from all polling rounds are kept
     * here until one contains [last]. The wait fails after idleUntil's ten seconds.
     */
    private fun scriptsUntil(last: String): List<String> {
        val seen = mutableListOf<String>()
        Host.idleUntil { seen.addAll(scripts()); seen.any { it.contains(last) } }
        return seen
    }

    @Test
    fun appReadyAsksThePageToCheckTheVersion() {
        page.appReady()
        // The whole script is compared, including the app id, version 3.0.6 and platform in its
        // JSON.
        assertEquals(listOf("""Prinorix.api.checkVersion({"appId":"fr.prinorix.PrinorixClasseSolo","appVersion":"3.0.6","platform":"android"})"""), scripts())
    }

    @Test
    fun mandatoryUpdateOpensTheStoreAndComesBack() {
        page.hasToUpdate(false)
        Host.idle()
        // No prompt when the update is not mandatory.
        assertEquals(null, Host.shownDialog())
        page.hasToUpdate(true)
        Host.idle()
        val message = { (Host.shownDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString() }
        assertEquals(app.getString(R.string.app_update_content), message())
        val dialog = Host.shownDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals("market://details?id=${app.packageName}", shadowOf(game).nextStartedActivity.dataString)
        // A new dialog instance carrying the same message shows after the store opens, so a
        // mandatory update cannot be dismissed.
        assertNotSame(dialog, Host.shownDialog())
        assertEquals(app.getString(R.string.app_update_content), message())
    }

    @Test
    fun appDataSendsWhatIsStored() {
        page.rememberLogin("alice", "secret")
        page.registerDeviceToken("device-1")
        page.toggleInAppPayment(false)
        page.rememberTeacherInAppPaymentValidation(7)
        // Storing 7 twice and then 9 gives [7,9]: a repeated value is kept once and order is kept.
        page.rememberTeacherInAppPaymentValidation(7)
        page.rememberTeacherInAppPaymentValidation(9)
        setCounter(2)
        page.getAppData()
        val script = scripts().single()
        // The argument of setAppData is parsed as JSON once the call's own text is stripped.
        val data = JSONObject(script.removePrefix("Prinorix.instance.currentView.setAppData(").removeSuffix(");"))
        assertEquals("3.0.6", data.getString("version"))
        assertEquals(os, data.getString("osVersion"))
        assertEquals(false, data.getBoolean("isDev"))
        // count is the counter set to 2 just above.
        assertEquals(2, data.getInt("count"))
        assertEquals("alice", data.getJSONArray("gpUsers").getJSONObject(0).getString("username"))
        assertEquals("device-1", data.getString("deviceToken"))
        assertEquals(false, data.getBoolean("allowInAppPayment"))
        assertEquals("[7,9]", data.getJSONArray("listTeacherInAppPaymentValidation").toString())
    }

    @Test
    fun showMessageShowsASnackbar() {
        page.showMessage("info", "Bonjour")
        Host.idle()
        assertEquals("Bonjour", snackbar())
    }

    @Test
    fun savedAccountsAreAtMostFourAndNamedWithoutCase() {
        // Six logins give four names. "ALICE" matches "alice" without regard to case and is not
        // added again; "eve" would be the fifth and is dropped.
        listOf("alice", "ALICE", "bob", "carol", "dave", "eve").forEach { page.rememberLogin(it, "pw") }
        val names = {
            val list = JSONArray(startup.getString("premiumAccounts", "[]")!!)
            (0 until list.length()).map { list.getJSONObject(it).getString("username") }
        }
        assertEquals(listOf("alice", "bob", "carol", "dave"), names())
        // Deletion also ignores case, and an unknown name changes nothing.
        page.deleteAccount("Bob")
        assertEquals(listOf("alice", "carol", "dave"), names())
        page.deleteAccount("nobody")
        assertEquals(listOf("alice", "carol", "dave"), names())
    }

    @Test
    fun registeringTheClientSendsItUnpaidAndTouchesNoCounter() {
        page.registerDeviceToken("device-1")
        page.registerClientAccount("Anne", "O'Neil", "anne@example.org")
        // Registering sends false as the paid flag. The first name is kept in the clientAccount
        // preference and the counter is left at 0.
        assertEquals(listOf("""Prinorix.api.registerInAppPayment("Anne", "O'Neil", "anne@example.org", "device-1", 'android', false, '$os');"""), scripts())
        assertEquals("Anne", JSONObject(startup.getString("clientAccount", "")!!).getString("firstName"))
        assertEquals(0, counter())
    }

    @Test
    fun purchaseCheckFollowsTheLimitTheCounterAndTheProduct() {
        listOf("a", "b", "c", "d").forEach { page.rememberLogin(it, "pw") }
        // Four saved accounts reach the limit, so the purchase is refused with a snackbar.
        // Deleting one makes room for the cases below.
        page.checkPurchaseGP()
        Host.idle()
        assertEquals(app.getString(R.string.error_max_account_reached), snackbar())
        page.deleteAccount("d")

        setCounter(1)
        page.checkPurchaseGP()
        // With a paid account in stock (counter 1), the page is told to count it and to check
        // again, instead of buying.
        assertEquals(listOf("Prinorix.instance.currentView.countAvailableGP++; Prinorix.instance.currentView.checkPurchaseGP();"), scripts())

        setCounter(0)
        page.checkPurchaseGP()
        Host.idle()
        // With the counter at 0, no script is sent and the counter stays 0.
        assertEquals(listOf<String>(), scripts())
        assertEquals(0, counter())

        // With no product from the store, the purchase with false shows error_item_unavailable.
        store.inAppPremiumAccount = null
        page.checkPurchaseGP(false)
        Host.idle()
        assertEquals(app.getString(R.string.error_item_unavailable), snackbar())
    }

    @Test
    fun createdPremiumAccountUsesAPaidOne() {
        page.registerDeviceToken("device-1")
        setCounter(2)
        page.premiumAccountCreated()
        // Creating an account uses one paid account: usePayment is sent with the device token, and
        // the counter goes from 2 to 1.
        assertEquals(listOf("Prinorix.api.usePayment('device-1', '$os');"), scripts())
        assertEquals(1, counter())
    }

    @Test
    fun paidPurchaseIsConsumedRegisteredThenCountedOrUsedAtOnce() {
        page.registerDeviceToken("device-1")
        page.registerClientAccount("Anne", "Martin", "anne@example.org")
        // Clears the registration script, leaving only what the purchases send.
        scripts()
        val registered = """Prinorix.api.registerInAppPayment("Anne", "Martin", "anne@example.org", "device-1", 'android', true, '$os');"""
        page.checkPurchaseGP()
        storePays("token-1")
        // A paid purchase after checkPurchaseGP() re-sends the registration with true, then counts
        // the account, so the counter ends at 1.
        assertEquals(listOf(registered, "Prinorix.instance.currentView.countAvailableGP++; Prinorix.instance.currentView.checkPurchaseGP();"),
            scriptsUntil("countAvailableGP++"))
        assertEquals(1, counter())

        page.checkPurchaseGP(false)
        storePays("token-2")
        // After checkPurchaseGP(false), the same payment is used at once: registration,
        // usePayment, then becomePremium. The counter ends at 0 and IncrementPaymentCounter is
        // set.
        assertEquals(listOf(registered, "Prinorix.api.usePayment('device-1', '$os');", "Prinorix.instance.currentView.becomePremium();"),
            scriptsUntil("becomePremium"))
        assertEquals(0, counter())
        assertTrue(startup.getBoolean("IncrementPaymentCounter", false))
    }

    @Test
    fun purchaseThatCannotBeConsumedShowsTheErrorAndTheAccountsPage() {
        page.checkPurchaseGP()
        storePays("")
        // An empty purchase token sends the page to its accounts page with error_developer_error
        // and counts nothing.
        assertEquals(listOf("Prinorix.instance.currentView.displayPage('accounts');"), scriptsUntil("displayPage"))
        assertEquals(app.getString(R.string.error_developer_error), snackbar())
        assertEquals(0, counter())
    }
}
