package fr.prinorix.solo.core

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import fr.prinorix.solo.R
import fr.prinorix.solo.constant.EnvironmentConst
import fr.prinorix.solo.interfaces.JavaScriptBridgeReceiver

/**
 * Interface avec le JavaScript
 *
 * @property receiver JavaScriptBridgeReceiver
 */
class JavaScriptBridge(private val receiver: JavaScriptBridgeReceiver) {
    private var m_updater = Updater(receiver)
    private var m_ctx = receiver.getContext()
    private var m_appInfo = AppInfo(m_ctx)
    private var m_premiumAccounts = PremiumAccounts(m_ctx)
    private var m_playStoreClient = PlayStoreClient(receiver)

    /**
     * Vérifier s'il y a une mise à jour disponible
     */
    @JavascriptInterface
    fun appReady() {
        m_updater.checkUpdate()
    }

    /**
     * Indiquer s'il y a une mise à jour disponible
     *
     * @param updateAvailable boolean
     */
    @JavascriptInterface
    fun hasToUpdate(updateAvailable: Boolean) {
        // @JavascriptInterface methods run on a WebView background thread, so the update display
        // is posted to the main looper; nothing happens when no update is available.
        if (updateAvailable) Handler(Looper.getMainLooper()).post {
            m_updater.displayUpdate()
        }
    }

    /**
     * Envoyer les infos de l'application au JS
     */
    @JavascriptInterface
    fun getAppData() {
        val data = m_appInfo.getFullData()
        // The JSON from fullData is spliced directly into the script as an argument, so it must
        // already be a valid JavaScript literal.
        receiver.runJs("Prinorix.instance.currentView.setAppData($data);")
    }

    /**
     * Afficher un message
     *
     * @param type String
     * @param message String
     */
    @JavascriptInterface
    fun showMessage(type: String, message: String) {
        receiver.displayMessage(type, message)
    }

    /**
     * Se souvenir de la connexion : ajout d'un compte
     *
     * @param username String
     * @param password String
     */
    @JavascriptInterface
    fun rememberLogin(username: String, password: String) {
        m_premiumAccounts.add(username, password)
    }

    /**
     * Supprimer un compte
     *
     * @param username String
     */
    @JavascriptInterface
    fun deleteAccount(username: String) {
        m_premiumAccounts.removeByUsername(username)
    }

    /**
     * Enregistrer les données d'un compte client
     *
     * @param firstName String
     * @param lastName String
     * @param email String
     */
    @JavascriptInterface
    fun registerClientAccount(firstName: String, lastName: String, email: String) {
        // The in-app payment setting is saved as false only when setClientAccount returns true.
        if (m_premiumAccounts.setClientAccount(firstName, lastName, email)) {
            m_playStoreClient.saveInAppPayment(false)
        }
    }

    /**
     * Enregistrer le jeton de l'appareil
     *
     * @param deviceToken String
     */
    @JavascriptInterface
    fun registerDeviceToken(deviceToken: String) {
        m_premiumAccounts.setDeviceToken(deviceToken)
    }

    /**
     * Activer ou désactiver le paiement via le Play Store
     *
     * @param enable boolean
     */
    @JavascriptInterface
    fun toggleInAppPayment(enable: Boolean) {
        m_playStoreClient.enableInAppPayment(enable)
    }

    /**
     * Compte premium créé
     */
    @JavascriptInterface
    fun premiumAccountCreated() {
        m_playStoreClient.usePayment()
    }

    /**
     * Vérifier si un achat a été fait sur le Google Play
     */
    @JavascriptInterface
    fun checkPurchaseGP() {
        // The overload without a parameter always increments the payment counter.
        checkPurchaseGP(true)
    }

    /**
     * Vérifier si un achat a été fait sur le Google Play
     *
     * @param useCounter boolean : incrémenter ou non le compteur de paiements
     */
    @JavascriptInterface
    fun checkPurchaseGP(useCounter: Boolean) {
        // Spécifier si le compteur de paiements sera incrémenté
        m_appInfo.preferences.edit()
            .putBoolean("IncrementPaymentCounter", useCounter)
            .apply()
        // The flag is written before either branch runs, so it keeps its value even when an error
        // message returns early.
        if (!useCounter) {
            // Without a loaded in-app product the purchase flow cannot start, so an error is shown
            // instead.
            if (m_playStoreClient.inAppPremiumAccount == null) {
                receiver.displayMessage(
                    "error",
                    m_ctx.getString(R.string.error_item_unavailable)
                )
                return
            }
            m_playStoreClient.launchPurchaseFlow(m_playStoreClient.inAppPremiumAccount!!)
        } else {
            // Once the stored account list reaches maxAccountRegister, no purchase is started.
            if (m_premiumAccounts.list().length() >= EnvironmentConst.maxAccountRegister) {
                receiver.displayMessage(
                    "error",
                    m_ctx.getString(R.string.error_max_account_reached)
                )
                return
            }
            val remaining = m_premiumAccounts.countRemainingPaidAccountsAndUnused()
            // A paid account that has not been used yet is consumed on the JS side; the counter is
            // incremented and the JS check runs again instead of opening a new purchase.
            if (remaining > 0) {
                receiver.runJs(
                    "Prinorix.instance.currentView.countAvailableGP++; "
                        + "Prinorix.instance.currentView.checkPurchaseGP();"
                )
                return
            }
            // The counter path only gets here when there are no remaining paid accounts and the
            // limit is not reached.
            m_playStoreClient.launchPurchaseFlow(m_playStoreClient.inAppPremiumAccount!!)
        }
    }

    /**
     * Ajouter le code d'identification d'un professeur pour la validation du paiement
     * via le Google Play Store.
     *
     * @param idProfil int
     */
    @JavascriptInterface
    fun rememberTeacherInAppPaymentValidation(idProfil: Int) {
        m_premiumAccounts.addTheacherForInAppPaymentValidation(idProfil)
    }
}
