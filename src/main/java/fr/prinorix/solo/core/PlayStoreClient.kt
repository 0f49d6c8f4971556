/*
 * Sells and records one in-app premium account through Google Play Billing and reports each step
 * to the web layer through the receiver's JavaScript bridge. Building the class starts the billing
 * connection. Once connected, it loads the product details into inAppPremiumAccount, which
 * launchPurchaseFlow can then use. Completed purchases reach handlePurchase, which consumes them
 * and, on success, calls saveInAppPayment. That method registers the payment in JavaScript and
 * updates a local counter of available premium accounts kept in the preferences exposed by
 * m_appInfo.
 */
package fr.prinorix.solo.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.consumePurchase
import fr.prinorix.solo.R
import fr.prinorix.solo.constant.StoreConst
import fr.prinorix.solo.interfaces.JavaScriptBridgeReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlayStoreClient(private val receiver: JavaScriptBridgeReceiver) : PurchasesUpdatedListener {

    /**
     * Null until the first successful product query, so a caller must check it before passing it
     * to launchPurchaseFlow; a later query that does not return the product leaves the previous
     * value in place.
     */
    var inAppPremiumAccount: ProductDetails? = null

    val m_ctx : Context = receiver.getContext()
    val m_appInfo = AppInfo(m_ctx)

    /**
     * Pending purchases are enabled for one-time products. The listener ignores any result that is
     * not OK or has no purchase list, so cancellations and errors from the purchase screen produce
     * nothing here.
     */
    private var m_billingClient : BillingClient = BillingClient.newBuilder(m_ctx)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .setListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // handlePurchase suspends, so it needs a coroutine; purchases in one update are
                // handled one after another, in list order, on the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }
        }
        .build()

    init
    {
        // Runs during construction, so product loading begins as soon as the client exists.
        connectGooglePlayBilling()
    }

    private fun connectGooglePlayBilling() {
        m_billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // A lost connection is retried at once by starting a new connection; there is no
                // delay or retry limit.
                connectGooglePlayBilling()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup loads products; any other setup result leaves
                // inAppPremiumAccount unchanged.
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    getProducts()
                }
            }
        })
    }

    private fun getProducts()
    {
        // Only the one in-app product is requested, and its id must match the string checked in
        // the callback below.
        val queryProductParams = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("comptepremiumgpsolo")
                    .setProductType(BillingClient.ProductType.INAPP)
                .build(),
            )
        ).build()

        m_billingClient.queryProductDetailsAsync(queryProductParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (productDetails in productDetailsList) {
                    // Unknown product ids in the result are skipped, and an empty list changes
                    // nothing.
                    when (productDetails.productId) {
                        "comptepremiumgpsolo" -> this.inAppPremiumAccount = productDetails
                    }
                }
            } else {
                Log.e("PlayStoreClient", "Erreur lors de la récupération des produits : ${billingResult.debugMessage}")
            }
        }
    }

    fun launchPurchaseFlow(productDetails: ProductDetails) {
        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )
        ).build()

        // The billing screen needs the activity from the receiver; the outcome arrives later
        // through the purchases listener, not from this call.
        m_billingClient.launchBillingFlow(receiver.getActivity(), flowParams)
    }

    /**
     * Same handling as the builder's listener: success handles each purchase, while cancellation
     * and every other code are left without action.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            CoroutineScope(Dispatchers.Main).launch {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }
    }

    suspend fun handlePurchase(purchase: Purchase) {
        // Pending or unspecified purchases are skipped, so nothing is consumed or saved until Play
        // reports the purchase as PURCHASED.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Consuming the one-time product lets it be bought again, which allows the user to buy
        // several premium accounts.
        val consumeResult = withContext(Dispatchers.IO) {
            m_billingClient.consumePurchase(consumeParams)
        }

        // Holds the message text itself, not a resource id; it stays empty when nothing should be
        // shown.
        var errorMessageId = ""
        when (consumeResult.billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Handle successful purchase consumption.
                saveInAppPayment(true)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> errorMessageId = m_ctx.getString(R.string.error_user_canceled)
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> errorMessageId = m_ctx.getString(R.string.error_service_unavailable)
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> errorMessageId = m_ctx.getString(R.string.error_billing_unavailable)
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> errorMessageId = m_ctx.getString(R.string.error_item_unavailable)
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> errorMessageId = m_ctx.getString(R.string.error_developer_error)
            BillingClient.BillingResponseCode.ERROR -> errorMessageId = m_ctx.getString(R.string.error_failure)
            // Already-owned and unlisted codes leave the text empty, so the user sees no error.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> errorMessageId = "" // Rien à faire, l'utiliisateur avait déjà un compte premium
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> errorMessageId = m_ctx.getString(R.string.error_feature_not_supported)
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> errorMessageId = m_ctx.getString(R.string.error_service_disconnected)
            BillingClient.BillingResponseCode.NETWORK_ERROR -> errorMessageId = m_ctx.getString(R.string.error_network_error)
            else -> errorMessageId = ""
        }
        if (errorMessageId != "")
        {
            receiver.displayMessage("error", errorMessageId)
            // After any shown error, the web view is sent back to the accounts page.
            receiver.runJs("Prinorix.instance.currentView.displayPage('accounts');")
        }
        // Runs on every outcome, including success, so inAppPremiumAccount is fetched again from
        // Play.
        getProducts()
    }

    fun saveInAppPayment(paymentDone : Boolean = false)
    {
        val premiumAccounts = PremiumAccounts(m_ctx)

        // The stored client account must be JSON with firstName, lastName and email, because
        // getString throws when a key is missing.
        val userInfo = JSONObject(premiumAccounts.getClientAccount())

        val firstName = userInfo.getString("firstName")
        val lastName = userInfo.getString("lastName")
        val email = userInfo.getString("email")
        val token = premiumAccounts.getDeviceToken()
        val osVersion = Build.VERSION.RELEASE
        // Les valeurs sont échappées en littéraux JS pour éviter toute injection
        val infos = "${JSONObject.quote(firstName)}, ${JSONObject.quote(lastName)}, ${JSONObject.quote(email)}"

        // With paymentDone false, only the client account is registered and the method stops
        // before touching the counter.
        receiver.runJs("Prinorix.api.registerInAppPayment($infos, ${JSONObject.quote(token)}, 'android', $paymentDone, '$osVersion');")
        // Un compte client enregistré sans paiement ne touche pas au compteur
        if (!paymentDone) return

        // Gestion du compteur de paiement effectué localement
        val preferences = m_appInfo.preferences
        // A missing flag counts as true, so by default a new payment is added to the stock of
        // available accounts.
        val incPayInfo = preferences.getBoolean("IncrementPaymentCounter", true)
        if (incPayInfo) {
            // Incrémentation du compteur de paiement local
            val cptCreatePremiumGP = m_appInfo.preferences.getInt("cptCreatePremiumGP", 0)
            val editor = preferences.edit()
            // Example: a counter of 2 becomes 3, and the web view is told that one more account is
            // available.
            editor.putInt("cptCreatePremiumGP", cptCreatePremiumGP + 1)
            editor.apply()
            receiver.runJs("Prinorix.instance.currentView.countAvailableGP++; Prinorix.instance.currentView.checkPurchaseGP();")
        }
        if (!incPayInfo)
        {
            // With the flag false, the payment is used at once: the counter is not increased,
            // usePayment lowers it by one, and the view makes the user premium.
            usePayment()
            receiver.runJs("Prinorix.instance.currentView.becomePremium();")
        }
        // Reset de la variable pour le prochain appel
        val editor = preferences.edit()
        // The flag goes back to true after every paid call, so it affects only the next payment
        // after it is set to false.
        editor.putBoolean("IncrementPaymentCounter", true)
        editor.apply()
    }

    fun usePayment()
    {
        val premiumAccounts = PremiumAccounts(m_ctx)
        val token = premiumAccounts.getDeviceToken()
        val osVersion = Build.VERSION.RELEASE
        // Token and version are placed inside single-quoted JavaScript strings.
        val infos = "'$token', '$osVersion'"
        receiver.runJs("Prinorix.api.usePayment($infos);")
        decreasePaymentCounter()
    }


    fun decreasePaymentCounter()
    {
        // A missing counter reads as 1, so the first decrease stores 0; the code sets no lower
        // bound.
        val cptCreatePremiumGP = m_appInfo.preferences.getInt("cptCreatePremiumGP", 1)
        val editor = m_appInfo.preferences.edit()
        editor.putInt("cptCreatePremiumGP", cptCreatePremiumGP - 1)
        editor.apply()
    }

    fun enableInAppPayment(enable: Boolean = true)
    {
        val editor = m_appInfo.preferences.edit()
        // Only stores the flag; this class never reads it.
        editor.putBoolean("allowInAppPayment", enable)
        editor.apply()
    }

    companion object {
        fun openPlayStore(ctx: Context)
        {
            try {
                // Tries the StoreConst.Uri form first; if no app can handle it, the StoreConst.Url
                // form is opened instead, and a failure there is not caught.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(StoreConst.Uri + ctx.packageName)
                ctx.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(StoreConst.Url + ctx.packageName)
                ctx.startActivity(intent)
            }
        }
    }
}
