/*
 * Runs the launch sequence: it plays the bundled intro video, and when the video ends it asks once
 * for acceptance of the privacy policy, may show a rating popup, checks connectivity and the
 * server's maintenance flag, and finally opens WebViewActivity with an under_maintenance extra
 * that chooses what it shows. State is kept across launches in two SharedPreferences files:
 * "PrivacyPolicy" holds the acceptance flag, and "RateUs" holds the opening counter, the rated
 * flag and the chosen rating. The maintenance flag is fetched into m_underMaintenance, by
 * ThreadServer on API 21 and later or on older devices by reading the page in a hidden WebView.
 * Either route ends in isUnderMaintenance, which calls checkConnection again so that this second
 * pass opens the game.
 */
package fr.prinorix.PrinorixClasseSolo;

import android.app.Dialog;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import fr.prinorix.solo.core.MyApp;
import fr.prinorix.solo.interfaces.ConnectivityStatusReceiver;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends AppCompatActivity implements ConnectivityStatusReceiver {

    /**
     * -1 means the flag has not been fetched yet. After isUnderMaintenance it holds the parsed
     * server value, and any value other than -1 sends afficherWebView straight to WebViewActivity
     * with under_maintenance set to whether that value is 1.
     */
    private int m_underMaintenance = -1;

    /**
     * True while the connection problem dialog waits for the network; only then do network-change
     * events go on with the flow.
     */
    private boolean m_waitingForConnection;

    private VideoView m_videoView;
    /**
     * "PrivacyPolicy" file; its only key here is acceptsPrivacyPolicy.
     */
    private SharedPreferences m_prefs_privacyPolicy;

    private WebView m_webView;

    /**
     * "RateUs" file with keys rateCounter (openings counted, capped at 2), isRated and rate.
     */
    private SharedPreferences m_prefs_rateUs;
    /**
     * Number of stars tapped in the rating popup; it stays 0 until a star is tapped and is saved
     * by saveRating.
     */
    private int m_currentRate;

    /**
     * Callback appelé lors de la création de l'activité.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        //on attend que la connexion soit réablie
        MyApp.getInstance().setConnectivityListener(this);

        //set orientation of the layout depends on xml config file
        boolean _portraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (_portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        //on gère la politique de confidentialité dans les sharedpreferences
        m_prefs_privacyPolicy = getSharedPreferences("PrivacyPolicy", MODE_PRIVATE);
        m_prefs_rateUs = getSharedPreferences("RateUs", MODE_PRIVATE);

        //initialise the videoView
        m_videoView = findViewById(R.id.videoView);
        // The end of the video is the normal way into the flow: the policy dialog comes first
        // until it has been accepted once, and startApp follows after that.
        m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if(!m_prefs_privacyPolicy.getBoolean("acceptsPrivacyPolicy", false)) {
                    showPrivacyPolicyAlert();
                } else {
                    startApp();
                }
            }
        });
        // onResume calls playVideo as well, so after coming back to this screen the video restarts
        // and its completion runs the flow again.
        playVideo();

        //initialise webview to check maintenance state
        m_webView = findViewById(R.id.startupWebview);
        // JavaScript is needed so the script injected in onPageFinished can read the page content.
        m_webView.getSettings().setJavaScriptEnabled(true);

        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ( url.startsWith("source://") ) {
                    String viewSource = null;
                    try {
                        viewSource = URLDecoder.decode(url, "UTF-8");
                        viewSource = viewSource.substring(9);
                        parseJsonFromHtml(viewSource);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("example", "failed to decode source", e);
                    }
                    // Disabling JavaScript after the first capture stops the injected script from
                    // running on any later page load, so the flag is reported only once.
                    m_webView.getSettings().setJavaScriptEnabled(false);
                    // Returning true stops the WebView from trying to load the fake scheme.
                    return(true);
                }
                return(false);
            }

            public void onPageFinished( WebView view, String url ) {
                // Takes the innerHTML of the first pre inside body, where the page shows its JSON,
                // and passes it out through the navigation caught in shouldOverrideUrlLoading.
                StartupActivity.this.m_webView.loadUrl( "javascript:this.document.location.href = 'source://' + encodeURI(document.querySelector('body pre').innerHTML);");
            }
        });
    }

    /**
     * Broken JSON or a missing under_maintenance key is treated as "1", so the maintenance page is
     * shown.
     */
    private void parseJsonFromHtml(String json ) {
        try {
            JSONObject jObj = new JSONObject(json);
            String _under_maintenance = jObj.getString("under_maintenance");
            isUnderMaintenance(_under_maintenance);
        } catch (JSONException e) {
            e.printStackTrace();
            isUnderMaintenance("1");
        }
    }


    private void playVideo() {
        //Initialize the VideoView
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
        m_videoView.setVideoURI(videoUri);
        m_videoView.start();
    }

    /**
     * Méthode vérifiant la connexion internet, si aucune connexion alors on empêche l'utilisation le l'application.
     */
    private void checkConnection() {
        // Test si une connexion internet est disponible.
        boolean isConnected = ConnectivityChecker.checkConnectivity(this);
        // Only the local network state is checked here; unlike CheckConnexionActivity, there is no
        // server socket probe.
        afficherWebView(isConnected);
    }

    // Informer l'utilisation s'il y a une connexion ou pas.
    private void afficherWebView(boolean success) {
        // The dialog cannot be cancelled, so the only way out is the retry button; each press
        // checks again and shows a new dialog if there is still no network.
        m_waitingForConnection = !success;
        if (!success){
            new AlertDialog.Builder(this)
                    .setTitle("Problème de connexion")
                    .setCancelable(false)
                    .setMessage("Veuillez vérifier votre connexion Internet")
                    .setPositiveButton("Réessayez", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkConnection(); //on demande à vérifier la connexion de l'utilisateur
                        }
                    }).show();
        } else {
            //si la connexion est établie, on choisit en fonction du serveur si on est en maintenance ou pas
            if(m_underMaintenance == -1){
                // The first successful pass only fetches the flag. Its answer comes back through
                // isUnderMaintenance, which calls checkConnection again, and that second pass
                // reaches the else branch.
                checkMaintenance();
            } else {
                // Example: the server returns "0", isUnderMaintenance stores 0 and calls
                // checkConnection, the network is up, 0 is not -1, so the game opens with
                // under_maintenance false; a stored 1 opens the maintenance page again.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("under_maintenance", m_underMaintenance == 1);
                startActivity(intent);
            }
        }
    }

    /**
     * Callback appelé lors de l'arrivée à l'activité.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume because other screens, such as CheckConnexionActivity,
        // register themselves in their own onResume.
        MyApp.getInstance().setConnectivityListener(this);
        playVideo();
    }

    @Override
    public void onConnectivityStatusChanged(boolean isConnected) {
        if (m_waitingForConnection)
            afficherWebView(isConnected);
    }

    /**
     * Recursively deletes every entry of the app's data directory, the parent of the cache
     * directory, except "lib"; this includes the shared_prefs directory, so policy acceptance and
     * rating state would be lost.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "File /data/data/APP_PACKAGE/" + s + " DELETED");
                }
            }
        }
    }

    /**
     * Deletes depth-first and returns false at the first child that cannot be deleted, leaving the
     * remaining entries in place; a plain file goes straight to delete().
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * The policy text links are clickable through LinkMovementMethod. Cancel ends the process, and
     * Continue stores acceptance and then calls checkConnection directly, skipping startApp, so
     * the rating counter is not updated on that launch.
     */
    private void showPrivacyPolicyAlert() {

        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.policy_dialog, null);
        CheckBox cb = alertLayout.findViewById(R.id.accept_policy);
        TextView t = alertLayout.findViewById(R.id.privacyPolicy);
        t.setMovementMethod(LinkMovementMethod.getInstance());

        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.policy_title);
        alert.setView(alertLayout);
        alert.setCancelable(false);
        alert.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
                // Ending the process after finish makes sure no further callbacks run the launch
                // flow.
                System.exit(0);
            }
        });
        alert.setPositiveButton("Continuer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = m_prefs_privacyPolicy.edit();
                editor.putBoolean("acceptsPrivacyPolicy", true);
                // apply writes to disk in the background, but the new value can be read at once
                // from memory.
                editor.apply();
                checkConnection();
            }
        });

        android.app.AlertDialog dialog = alert.create();
        dialog.show();
        // getButton only returns the button once the dialog has been shown, so it is disabled
        // after show(); the checkbox listener enables it only while the box is ticked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Fonction s'occupant de choisir quoi faire en premier lieu entre afficher la page des étoiles, vérifier s'il y a
     * une connexion (et donc les maintenances), ou simplement compter une ouverture supplémentaire de l'application.
     */
    private void startApp() {
        // Counter trace: the first launch finds 0 and stores 1, the second stores 2, and the third
        // sees 2 with isRated false, so the popup is shown; the guard keeps the counter from going
        // above 2.
        if (shouldRateAppNow()) {
            try {
                showRateUsPopup();
            } catch (Exception e) {
            }
        } else {
            // The counter is read twice, but nothing writes it between the two reads, so both
            // reads give the same value.
            if (countAppOpenings() < 2) {
                SharedPreferences.Editor editor = m_prefs_rateUs.edit();
                editor.putInt("rateCounter", countAppOpenings() + 1);
                editor.apply();
            }
            // On the popup branch the connection check waits until one of the popup buttons calls
            // startApp again.
            checkConnection();
        }
    }

    public boolean shouldRateAppNow() {
        boolean alreadyRatedApp = m_prefs_rateUs.getBoolean(
                "isRated", false);
        // Two stored openings are enough; a missing counter reads as 0.
        boolean appHasBeenOpened = countAppOpenings() >= 2;
        return !alreadyRatedApp && appHasBeenOpened;
    }

    public int countAppOpenings() {
        return this.m_prefs_rateUs.getInt("rateCounter", 0);
    }

    private void showRateUsPopup() {
        final Dialog rateUsDialog = new Dialog(this);
        rateUsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateUsDialog.setContentView(R.layout.rate_app_dialog);
        rateUsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rateUsDialog.setCanceledOnTouchOutside(false);
        // The back key closes it as the later button does, and the launch goes on.
        rateUsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                rateLater();
                startApp();
            }
        });

        ImageButton rate1 = rateUsDialog.findViewById(R.id.rate1);
        ImageButton rate2 = rateUsDialog.findViewById(R.id.rate2);
        ImageButton rate3 = rateUsDialog.findViewById(R.id.rate3);
        ImageButton rate4 = rateUsDialog.findViewById(R.id.rate4);
        ImageButton rate5 = rateUsDialog.findViewById(R.id.rate5);

        Button btnRate =  rateUsDialog.findViewById(R.id.btnRate);
        Button btnLater =  rateUsDialog.findViewById(R.id.btnLater);

        // Each array is the star pattern for one rating: entry i is 1 when star i is shown filled,
        // so case3 fills the first three stars and leaves two empty.
        final int[] case1 = {1, 0, 0, 0, 0};
        final int[] case2 = {1, 1, 0, 0, 0};
        final int[] case3 = {1, 1, 1, 0, 0};
        final int[] case4 = {1, 1, 1, 1, 0};
        final int[] case5 = {1, 1, 1, 1, 1};

        // The button order matches the pattern index, so btns[i] follows entry i of each case
        // array.
        final ImageButton[] btns = {rate1, rate2, rate3, rate4, rate5};

        rate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < case1.length; i++){
                    if (case1[i] == 0) {
                        btns[i].setImageResource(R.drawable.ic_star);
                    } else {
                        btns[i].setImageResource(R.drawable.ic_star_filled);
                    }
                }
                m_currentRate = 1;
            }
        });

        rate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < case2.length; i++){
                    if (case2[i] == 0) {
                        btns[i].setImageResource(R.drawable.ic_star);
                    } else {
                        btns[i].setImageResource(R.drawable.ic_star_filled);
                    }
                }
                m_currentRate = 2;
            }
        });

        rate3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < case3.length; i++){
                    if (case3[i] == 0) {
                        btns[i].setImageResource(R.drawable.ic_star);
                    } else {
                        btns[i].setImageResource(R.drawable.ic_star_filled);
                    }
                }
                m_currentRate = 3;
            }
        });

        rate4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < case4.length; i++){
                    if (case4[i] == 0) {
                        btns[i].setImageResource(R.drawable.ic_star);
                    } else {
                        btns[i].setImageResource(R.drawable.ic_star_filled);
                    }
                }
                m_currentRate = 4;
            }
        });

        rate5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < case5.length; i++){
                    if (case5[i] == 0) {
                        btns[i].setImageResource(R.drawable.ic_star);
                    } else {
                        btns[i].setImageResource(R.drawable.ic_star_filled);
                    }
                }
                m_currentRate = 5;
            }
        });

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveRating sets isRated to true, so the startApp call that follows takes the
                // branch without the popup and goes on to the connection check.
                saveRating();
                rateUsDialog.dismiss();
                startApp();
            }
        });

        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // rateLater resets the counter to 0, so the popup comes back only after two more
                // counted openings.
                rateLater();
                rateUsDialog.dismiss();
                startApp();
            }
        });

        rateUsDialog.show();
    }

    private void saveRating() {
        SharedPreferences.Editor editor = m_prefs_rateUs.edit();
        editor.putBoolean("isRated", true);
        editor.putInt("rate", m_currentRate);
        editor.apply();
        try {
            // The market scheme is handled by an installed store app; if no app can handle it,
            // ActivityNotFoundException switches to the web store page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private void rateLater() {
        SharedPreferences.Editor editor = m_prefs_rateUs.edit();
        editor.putBoolean("isRated", false);
        // isRated stays false so shouldRateAppNow can ask again once the counter reaches 2.
        editor.putInt("rateCounter", 0);
        editor.apply();
    }

    // ===============================================================
    //                       Check maintenance
    // ===============================================================

    private void checkMaintenance() {
        // KITKAT_WATCH is API 20, so API 21 and later fetch the JSON directly on a ThreadServer
        // thread, and older versions load the URL in the hidden WebView. Both routes call
        // isUnderMaintenance on the UI thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            new ThreadServer(this).start();
        } else {
            StartupActivity.this.m_webView.loadUrl(Configuration.url_check_maintenance());
        }
    }

    public void isUnderMaintenance(String _under_maintenance) {
        // A value of 1 shows maintenance; any other number, such as 0, checks the connection
        // again, and because the field is no longer -1 that check opens the game.
        m_underMaintenance = Integer.parseInt(_under_maintenance);

        if(m_underMaintenance == 1) {
            showMaintenance();
        } else {
            checkConnection();
        }
    }

    private void showMaintenance() {
        // Opens the same WebViewActivity as the game, with under_maintenance set to true.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("under_maintenance", true);
        startActivity(intent);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
