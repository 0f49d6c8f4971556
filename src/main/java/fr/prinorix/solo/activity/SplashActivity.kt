package fr.prinorix.solo.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.VideoView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import fr.prinorix.solo.R
import fr.prinorix.solo.core.AppUI
import fr.prinorix.solo.core.ConnectivityChecker
import fr.prinorix.solo.core.MaintenanceChecker
import fr.prinorix.solo.core.PrivacyPolicy
import fr.prinorix.solo.core.RateThisApp
import fr.prinorix.solo.interfaces.MaintenanceStatusReceiver

/**
 * First screen: video, then privacy policy, then rating prompt, then connectivity and maintenance
 * checks, then the game screen.
 */
class SplashActivity : AppCompatActivity(), MaintenanceStatusReceiver {
    lateinit var spinner: ProgressBar

    /**
     * Point d'entrée de l'application.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_startup)

        spinner = findViewById(R.id.splashSpinner)
        val ui = AppUI()

        ui.lockRotation(this)
        ui.hideSystemBars(this)

        val mainView = findViewById<View>(R.id.splashLayout)
        ui.enableEdgeToEdge(mainView)

        playSplashVideo()
    }

    private fun showSpinner(visible: Boolean = true) {
        spinner.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Lecture de la vidéo de démarrage.
     */
    private fun playSplashVideo() {
        val videoView = findViewById<VideoView>(R.id.splashVideoView)

        // The background color is applied only once the video is prepared, so it switches together
        // with the first frame.
        videoView.setOnPreparedListener {
            // Applique la couleur de fond identique à la vidéo
            applyBgColor()
            // Lance ensuite la lecture de la vidéo
            videoView.start()
        }

        // Lance ensuite la vérification de la politique de confidentialité
        videoView.setOnCompletionListener {
            PrivacyPolicy(this).checkPrivacyPolicy { onPrivacyPolicyAgreed() }
        }

        // Charge la vidéo
        videoView.setVideoPath("android.resource://${packageName}/${R.raw.splash_logo}")
    }

    /**
     * Appliquer la couleur de fond identique à la vidéo.
     */
    private fun applyBgColor() {
        val bgColor = ContextCompat.getColor(this, R.color.splashBg)
        findViewById<ConstraintLayout>(R.id.splashLayout).setBackgroundColor(bgColor)
    }

    /**
     * Politique de confidentialité acceptée : demande de notation de l'application,
     * puis vérification de la connexion.
     */
    private fun onPrivacyPolicyAgreed() {
        val rateThisApp = RateThisApp(this)
        rateThisApp.checkAppRating {
            checkConnectivity()
        }
    }

    /**
     * Vérifie que l'appareil est connecté à Internet.
     */
    private fun checkConnectivity() {
        showSpinner()
        if (ConnectivityChecker.isAvailable(this)) {
            // The result arrives later through onMaintenanceStatusChanged.
            MaintenanceChecker(this).start()
        } else {
            // Retry calls this method again, so the user may loop as many times as needed; the
            // other choice closes the app.
            ConnectivityChecker.askCheckConnectivity(
                this,
                { checkConnectivity() },
                { finish() })
        }
    }

    /**
     * Lancement de l'écran de jeu.
     * La connexion est supposée valable.
     */
    override fun onMaintenanceStatusChanged(status: Boolean) {
        val intent = Intent(this, WebviewActivity::class.java).apply {
            putExtra("under_maintenance", status)
        }
        startActivity(intent)
        finish()
    }

    override fun getActivity(): AppCompatActivity  = this

}
