/*
 * Keeps the user on a connection-error screen until a retry shows that a network exists and that
 * the configured server accepts a TCP connection on port 80, then finishes so the screen beneath
 * comes back. The retry button calls checkConnection, which greys out the button, shows a
 * "Vérification" snackbar and runs the test on a Timer thread: ConnectivityChecker answers
 * whether a network exists, and only then does ConnectivityChecker probe the server socket. Both
 * outcomes end in afficherWebView, which on the main thread re-enables the button and either shows
 * a red error snackbar or finishes. Network-change events, registered with MyApp in onResume, also go
 * straight to afficherWebView.
 */
package fr.prinorix.PrinorixClasseSolo;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import fr.prinorix.solo.core.MyApp;
import fr.prinorix.solo.interfaces.ConnectivityStatusReceiver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Cette activité est en charge de vérifier si l'utilisateur a une connexion internet et de l'informer en cas d'absence
 * de connexion.
 *
 */
public class CheckConnexionActivity extends AppCompatActivity implements ConnectivityStatusReceiver {

    /**
     * Retry button; its clickability and colour are set only by enableButton, orange while a check
     * runs and blue when idle.
     */
    private Button m_btnRetry; //le bouton de réessaie de connexion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_connexion);

        // On demander à vérifier la connexion de l'utilisateur
        m_btnRetry = findViewById(R.id.btnRetry);
        // Each click starts a new check, and checkConnection first makes the button non-clickable
        // so a second check is not started while one is running.
        m_btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnection();
            }
        });

        // On défini selon le configuration l'affichage ou non en mode paysage.
        boolean _portraitOnly = getResources().getBoolean(R.bool.portrait_only);
        // R.bool.portrait_only is a resource boolean that can differ by device configuration; true
        // locks the screen to portrait and false locks it to landscape, so it never rotates
        // freely.
        if (_portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Méthode vérifiant la connexion internet, si aucune connexion alors on empêche l'utilisation le l'application.
     */
    public void checkConnection() {
        enableButton(false); //On désactive le bouton jusqu'à la fin de la vérification de la connexion
        // The snackbar lasts 10000 ms, but a result snackbar shown later on the same content view
        // takes its place.
        Snackbar.make(findViewById(android.R.id.content), "Vérification", 10000).show();
        final Timer timer = new Timer();
        // A delay of 0 runs the task at once, but on the Timer's own thread, so the checks stay
        // off the main thread; the server callback itself arrives on an AsyncTask thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task's thread ends once it has run.
                timer.cancel();
                // Test si une connexion internet est disponible.
                if (ConnectivityChecker.checkConnectivity(CheckConnexionActivity.this)) {
                    // Test si le serveur des questions est accessible.
                    ConnectivityChecker.isServerReachable(Configuration.get_domain_ip(), 80, new PostCheckConnectivityListener() {
                        @Override
                        public void onCheckServerConnexion(boolean success) {
                            // success is true only when the socket connected within the 2 second
                            // timeout set in ConnectivityChecker.
                            if (success) {
                                afficherWebView(true);
                            } else {
                                afficherWebView(false);
                            }
                        }
                    });
                } else { // pas de connexion internet.
                    // With no network at all the server probe is skipped and the failure path is
                    // taken at once.
                    afficherWebView(false);
                }
            }
        }, 0);
    }

    // Informer l'utilisation s'il y a une connexion ou pas.
    private void afficherWebView(final boolean success) {
        // The result may come from a background thread; the views change on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On réactive le bouton une fois la reconnexion effecturée
                enableButton(true);
                // Pas de connexion internet
                if (!success) {
                    // Failure keeps the activity open with a long snackbar whose background is colorError,
                    // so the user can press retry again.
                    Snackbar snackbar = Snackbar
                            .make(findViewById(android.R.id.content), "Problème de connexion", Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(ContextCompat.getColor(getApplication().getApplicationContext(),
                            R.color.colorError));
                    snackbar.show();
                } else {
                    // Only a successful check closes this screen.
                    finish(); //on quitte l'activité
                }
            }
        });
    }

    /**
     * Callback appelé lors de l'arrivée à l'activité.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume so that network-change notifications reach this screen
        // after another activity has registered itself.
        MyApp.getInstance().setConnectivityListener(this);
        m_btnRetry = findViewById(R.id.btnRetry);
    }

    @Override
    public void onConnectivityStatusChanged(boolean isConnected) {
        // A network-change event is used without the server probe, so getting a network back
        // finishes the activity directly.
        afficherWebView(isConnected);
    }

    //activer ou désactiver le bouton de réessaie d'une couleur différente
    private void enableButton(boolean enable) {
        Resources res = getResources();
        // Any exception from the resource lookup or the button is printed and dropped, so a failed
        // colour change does not interrupt the check.
        try {
            if (enable) {
                m_btnRetry.setClickable(enable);
                m_btnRetry.setBackgroundColor(res.getColor(R.color.colorBlue));
            } else {
                m_btnRetry.setClickable(enable);
                m_btnRetry.setBackgroundColor(res.getColor(R.color.colorOrange));
            }
        } catch (Exception e) {
            System.out.println("Exception = " + e.getMessage());
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
}
