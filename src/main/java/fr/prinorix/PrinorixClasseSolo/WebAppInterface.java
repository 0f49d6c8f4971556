/*
 * Bridges the web page shown in the WebView with Google Play Billing and the app's private
 * "Startup" preferences. The constructor connects the billing client and caches the details of the
 * premium-account product. Page script then calls the @JavascriptInterface methods, for example
 * checkPurchaseGP to start a purchase, and each completed purchase is consumed in verifyPayment.
 * Results go back to the page only as script strings passed to evalJS. The shared state is the
 * cached product, the m_incrementPurchaseCpt flag (set by checkPurchaseGP and read by
 * verifyPayment) and the preference keys for the purchase counter, stored accounts, client account
 * and device token.
 */
package fr.prinorix.PrinorixClasseSolo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    Context m_context;
    WebViewActivity m_activity;


    /** Instantiate the interface and set the context */
    public WebAppInterface(WebViewActivity context) {
        // Both fields hold the same activity: m_context is used for preferences, toasts and
        // dialogs, and m_activity for the WebView and for launching the billing flow.
        m_context = context;
        m_activity = context;
        // Billing setup starts as soon as the bridge is created, so the product is usually cached
        // before the page asks for a purchase.
        initPlayStoreClient();
    }

    //
    // Google Play
    //
    BillingClient m_billingClient;
    /**
     * Stays null until a product query succeeds; while it is null, checkPurchaseGP never launches
     * a purchase.
     */
    SkuDetails m_productPremiumAccountForGP = null;
    private void initPlayStoreClient(){
        m_billingClient = BillingClient.newBuilder(m_context)
                .setListener(((billingResult, purchases) -> {
                    // Only an OK result with a purchase list reaches verifyPayment; cancellations
                    // and errors from the purchase screen are dropped here.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                        for (Purchase p: purchases) {
                            verifyPayment(p);
                        }
                }))
                .enablePendingPurchases()
                .build();

        connectGooglePlayBilling();
    }

    private void connectGooglePlayBilling() {
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects at once after each disconnect, with no delay or retry limit.
                connectGooglePlayBilling();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products are fetched only after a successful setup; on failure the cached
                // product stays as it was.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    getProducts();
                }
            }
        });
    }

    private void getProducts(){
        List<String> skuList = new ArrayList<>();
        // Queries just the one in-app SKU; a matching entry replaces any earlier cached details.
        skuList.add(Configuration.idProductPremiumAccountGP());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        m_billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails: skuDetailsList) {
                    if(skuDetails.getSku().equals(Configuration.idProductPremiumAccountGP()))
                        m_productPremiumAccountForGP = skuDetails;
                }
            }
        });
    }

    void launchPurchaseFlow(SkuDetails skuDetails){
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // The result does not come back here: it arrives later in the purchases listener set in
        // initPlayStoreClient.
        m_billingClient.launchBillingFlow(m_activity, billingFlowParams);
    }

    /**
     * True means a bought product becomes a stored credit; false means it is spent at once to make
     * the current account premium. verifyPayment sets it back to true after each matching
     * purchase.
     */
    boolean m_incrementPurchaseCpt = true;
    /**
     * Consumes the purchase so the same product can be bought again. The counter and the page are
     * updated only in the consume callback, and never before consumption succeeds.
     */
    void verifyPayment(Purchase purchase){
        SharedPreferences prefs = ((Context)m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // Runs once consumption ends; the OK branch acts on each SKU of the purchase that equals
        // the premium product.
        ConsumeResponseListener listener = (billingResult, outToken) -> {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK: {
                    List<String> skus = purchase.getSkus();
                    for (String key : skus) {
                        if (key.equals(Configuration.idProductPremiumAccountGP())) {

                            // These values are written by registerClientAccount and
                            // registerDeviceToken. If the stored account is missing or not valid
                            // JSON, the exception below is caught and only the registration call
                            // is skipped; the counter logic still runs.
                            String accountStr = prefs.getString("clientAccount", "");
                            String deviceToken = prefs.getString("deviceToken", "");

                            int cpt = prefs.getInt("cptCreatePremiumGP", 0);
                            String osVersion = android.os.Build.VERSION.RELEASE;

                            try {
                                JSONObject account = new JSONObject(accountStr);
                                // JSONObject.quote turns each value into an escaped string literal
                                // for the script; the true argument marks a paid registration,
                                // while registerClientAccount sends false.
                                evalJS("Prinorix.api.registerInAppPayment(" + JSONObject.quote(account.getString("firstName")) + ", " + JSONObject.quote(account.getString("lastName")) + ", " +
                                        JSONObject.quote(account.getString("email")) + ", " + JSONObject.quote(deviceToken) + ", 'android', true, '" + osVersion + "' );");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Credit mode: a stored counter of 2 becomes 3, and the page's
                            // countAvailableGP is raised by one before its checkPurchaseGP runs
                            // again.
                            if(m_incrementPurchaseCpt) {
                                cpt++;
                                editor.putInt("cptCreatePremiumGP", cpt);
                                editor.apply();

                                evalJS("Prinorix.instance.currentView.countAvailableGP++; " +
                                        "Prinorix.instance.currentView.checkPurchaseGP();"
                                );
                            } else {
                                // Spend mode: the payment is reported as used at once, and the
                                // counter is lowered only when positive, so 0 stays 0 instead of
                                // going negative.
                                evalJS("Prinorix.api.usePayment(" + JSONObject.quote(deviceToken) + ", '" + osVersion + "')");

                                if(cpt > 0){
                                    cpt--;
                                    editor.putInt("cptCreatePremiumGP", cpt);
                                    editor.apply();
                                }
                                evalJS("Prinorix.instance.currentView.becomePremium()");
                            }
                            // Resets to credit mode so that a later purchase not started through
                            // checkPurchaseGP(false) is stored as a credit.
                            m_incrementPurchaseCpt = true;
                        }
                    }
                    break;
                }
                // Each failure code shows a French toast and returns the page to its 'accounts'
                // view; codes not listed fall to default and change nothing.
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    Toast.makeText(m_context, "Il n'est pas possible d'acheter un compte premium", Toast.LENGTH_LONG).show();
                    evalJS("Prinorix.instance.currentView.displayPage('accounts');");
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Toast.makeText(m_context, "Vous avez annulé ou interrompu le processus", Toast.LENGTH_LONG).show();
                    evalJS("Prinorix.instance.currentView.displayPage('accounts');");
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    Toast.makeText(m_context, "Impossible de poursuivre avec la version du Play Store installé sur votre appareil", Toast.LENGTH_LONG).show();
                    evalJS("Prinorix.instance.currentView.displayPage('accounts');");
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ERROR:
                    Toast.makeText(m_context, "Une erreur est survenue. Vérifier votre connexion internet ou retentez plus tard.", Toast.LENGTH_LONG).show();
                    evalJS("Prinorix.instance.currentView.displayPage('accounts');");
                    break;
                default:
                    break;
            }

            // Re-queries the product after every consume result, whatever its code, so the cached
            // details are refreshed.
            getProducts();
        };

        m_billingClient.consumeAsync(consumeParams, listener);
    }

    // check application version
    @JavascriptInterface
    public void appReady(){
        // The page signals it is ready, and the app version is then sent back to it for checking.
        checkUpdates();
    }

    private void checkUpdates() {
        try {
            PackageInfo pInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            // Sends the package name and version name; hasToUpdate is the bridge method that shows
            // the blocking update dialog.
            evalJS("Prinorix.api.checkVersion({appId: '" + pInfo.packageName + "', appVersion: '" + pInfo.versionName + "', platform: 'android'});");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Send messsage
    @JavascriptInterface
    public void showMessage(String type, String message){
        // Shown as a snackbar; only type "error" changes its colour.
        m_activity.showMessage(type, message);
    }

    // Run javascript
    public void evalJS(final String javascript) {
        m_activity.getWebView().post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    m_activity.getWebView().evaluateJavascript("javascript:(function(){"+javascript+"})()", null);
                } else {
                    m_activity.getWebView().loadUrl("javascript:(function(){"+javascript+"})()");
                }
            }
        });
    }

    // Affiche une boîte de dialogue de mise à jour obligatoire vers le Google Play Store
    @JavascriptInterface
    public void hasToUpdate(String hasUpdate){
        // Only the exact string "true" shows the dialog; it cannot be cancelled, so the app stays
        // blocked.
        if(hasUpdate.equals("true")) {
            // Build an AlertDialog
            AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(m_context)
                    .setTitle("Mise à jour")
                    .setCancelable(false)
                    .setMessage("Une mise à jour importante est disponible. Afin de continuer à utiliser l'application, veuillez installer la mise à jour depuis de le Google Play Store.")
                    .setPositiveButton("Télécharger maintenant", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the store app through the market: scheme and falls back to the
                            // web store page if no app handles it; the dialog is then built again
                            // so it is still there when the user comes back.
                            final String appPackageName = m_context.getPackageName(); // getPackageName() from Context or Activity object
                            try {
                                m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }

                            // Show the dialog again
                            hasToUpdate("true");
                        }
                    });

            AlertDialog alert = updateDialogBuilder.create();
            alert.show();
        }
    }

    // Comptes Premiums
    @JavascriptInterface
    public void rememberLogin(String username, String password){
        // Adds a username/password pair to the "premiumAccounts" array. It returns without saving
        // when the list already holds the configured maximum or the username is present in any
        // letter case, e.g. "Alice" after "alice".
        SharedPreferences prefs = ((Context)m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);
        String tmp = prefs.getString("premiumAccounts", "[]");
        try {
            JSONArray gpAccountsList = new JSONArray(tmp);

            // Max accounts
            if(gpAccountsList.length() >= Configuration.maxGPAccounts()){
                return;
            }

            for (int i = 0; i < gpAccountsList.length(); i++) {
                JSONObject account = gpAccountsList.getJSONObject(i);
                if(username.toLowerCase().equals(account.getString("username").toLowerCase())){
                    return;
                }
            }

            JSONObject o = new JSONObject();
            o.put("username", username);
            o.put("password", password);
            gpAccountsList.put(o);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("premiumAccounts", gpAccountsList.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void checkPurchaseGP(boolean incrementCpt){
        // Set before any purchase is launched, so that verifyPayment knows whether the resulting
        // purchase is stored as a credit or spent at once.
        m_incrementPurchaseCpt = incrementCpt;

        if(incrementCpt) {
            // count gp account
            SharedPreferences prefs = ((Context) m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);
            int cpt = prefs.getInt("cptCreatePremiumGP", 0);
            // A stored list that is missing or does not parse leaves the empty array, which counts
            // as zero accounts.
            String tmp = prefs.getString("premiumAccounts", "[");
            JSONArray gpAccountsList = new JSONArray();
            try {
                gpAccountsList = new JSONArray(tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Max accounts
            if(gpAccountsList.length() >= Configuration.maxGPAccounts())
                return;

            // With a stored credit (counter above 0), a credit is offered on the page instead of a
            // new purchase; otherwise the cached product is bought. Spend mode skips the limit and
            // counter checks and buys directly.
            if(cpt > 0)
                evalJS("Prinorix.instance.currentView.countAvailableGP++;" +
                        "Prinorix.instance.currentView.checkPurchaseGP();");
            else if (m_productPremiumAccountForGP != null)
                launchPurchaseFlow(m_productPremiumAccountForGP);
        } else if (m_productPremiumAccountForGP != null)
            launchPurchaseFlow(m_productPremiumAccountForGP);
    }

    @JavascriptInterface
    public void checkPurchaseGP(){
        // The version without arguments is credit mode.
        checkPurchaseGP(true);
    }

    @JavascriptInterface
    public void getAppData(){
        // Gathers one snapshot of app state and passes it to the page's setAppData. Each failed
        // parse falls back to an empty array or null, so the page is still called.
        SharedPreferences prefs = ((Context)m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);

        String osVersion = android.os.Build.VERSION.RELEASE;
        String version = "(inconnue)";
        try {
            PackageInfo pInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}

        String tmp = prefs.getString("premiumAccounts", "[");
        JSONArray gpAccountsList = new JSONArray();
        try {
            gpAccountsList = new JSONArray(tmp);
        } catch (JSONException e) { e.printStackTrace();}

        tmp = prefs.getString("clientAccount", "");
        JSONObject clientAccount = null;
        try {
            clientAccount = new JSONObject(tmp);
        } catch (JSONException e) {e.printStackTrace();}
        String deviceToken = prefs.getString("deviceToken", null);

        int cpt = prefs.getInt("cptCreatePremiumGP", 0);
        boolean allowInAppPayment = prefs.getBoolean("allowInAppPayment", true);

        tmp = prefs.getString("listTeacherInAppPaymentValidation", "[");
        JSONArray validation = new JSONArray();
        try {
            validation = new JSONArray(tmp);
        } catch (JSONException e) { e.printStackTrace();}

        JSONObject data = new JSONObject();
        try {
            data.put("version", version);
            data.put("osVersion", osVersion);
            data.put("isDev", "false");
            // When deviceToken or clientAccount is null, put removes the key instead of storing
            // null, so the page receives no such field.
            data.put("count", cpt);
            data.put("gpUsers", gpAccountsList);
            data.put("deviceToken", deviceToken);
            data.put("clientAccount", clientAccount);
            data.put("allowInAppPayment", allowInAppPayment);
            data.put("listTeacherInAppPaymentValidation", validation);
        } catch (JSONException e) {e.printStackTrace();}

        // The JSON text is also a valid script object literal, so it can be placed straight into
        // the call.
        evalJS("Prinorix.instance.currentView.setAppData(" + data.toString() + ");");
    }

    @JavascriptInterface
    public void premiumAccountCreated(){
        // Spends one stored credit and reports it to the server. A missing counter defaults to 1
        // and so becomes 0; unlike verifyPayment there is no check for zero here, so a stored 0
        // becomes -1.
        SharedPreferences prefs = ((Context)m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String osVersion = android.os.Build.VERSION.RELEASE;

        // Decreasing
        int cpt = prefs.getInt("cptCreatePremiumGP", 1) - 1;
        editor.putInt("cptCreatePremiumGP", cpt);
        editor.apply();

        evalJS("Prinorix.api.usePayment(" + JSONObject.quote(prefs.getString("deviceToken", "")) + ", '" + osVersion + "')");
    }

    @JavascriptInterface
    public void toggleInAppPayment(boolean allow){
        SharedPreferences prefs = ((Context)m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Read back by getAppData, which treats a missing value as true.
        editor.putBoolean("allowInAppPayment", allow);
        editor.apply();
    }

    @JavascriptInterface
    public void rememberTeacherInAppPaymentValidation(int teacherId){
        // Appends a teacher id once; a repeated id returns without writing, and a non-integer
        // entry throws, which is caught and leaves the list unchanged.
        SharedPreferences prefs = ((Context)m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);
        String tmp = prefs.getString("listTeacherInAppPaymentValidation", "[]");
        try {
            JSONArray validation = new JSONArray(tmp);

            for (int i = 0; i < validation.length(); i++) {
                int id = validation.getInt(i);
                if(teacherId == id){
                    return;
                }
            }

            validation.put(teacherId);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("listTeacherInAppPaymentValidation", validation.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void deleteAccount(String username){
        // Removes only the first entry whose username matches in any letter case, and writes the
        // list back only when one was found.
        SharedPreferences prefs = ((Context)m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);
        String tmp = prefs.getString("premiumAccounts", "[]");
        try {
            JSONArray gpAccountsList = new JSONArray(tmp);

            int pos = -1;
            for (int i = 0; i < gpAccountsList.length(); i++) {
                JSONObject account = gpAccountsList.getJSONObject(i);
                if(username.toLowerCase().equals(account.getString("username").toLowerCase())){
                    gpAccountsList.remove(i);
                    pos = i;
                    break;
                }
            }

            if(pos < 0)
                return;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("premiumAccounts", gpAccountsList.toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void registerClientAccount(String firstName, String lastName, String email){
        String osVersion = android.os.Build.VERSION.RELEASE;

        // Stores the client account that verifyPayment later reads, then registers it as unpaid
        // (false) with an empty device token, using the arguments rather than the stored copy.
        JSONObject account = new JSONObject();
        try {
            account.put("firstName", firstName);
            account.put("lastName", lastName);
            account.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        SharedPreferences prefs = ((Context)m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("clientAccount", account.toString());
        editor.apply();

        evalJS("Prinorix.api.registerInAppPayment(" + JSONObject.quote(firstName) + ", " + JSONObject.quote(lastName) + ", " + JSONObject.quote(email) + ", '', 'android', false, '" + osVersion + "' );");
    }

    @JavascriptInterface
    public void registerDeviceToken(String deviceToken){
        // Kept unchanged for verifyPayment, getAppData and premiumAccountCreated to send to the
        // server.
        SharedPreferences prefs = ((Context)m_context).getSharedPreferences("Startup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceToken", deviceToken.toString());
        editor.apply();
    }
}
