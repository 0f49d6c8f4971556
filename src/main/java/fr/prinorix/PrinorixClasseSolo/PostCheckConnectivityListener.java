/*
 * Callback that receives the outcome of ConnectivityChecker.isServerReachable, once per check, on
 * a background thread.
 */
package fr.prinorix.PrinorixClasseSolo;

/**
 * Interface de la classe en charge du test de connexion.
 */
interface PostCheckConnectivityListener {
    void onCheckServerConnexion(boolean result);
}
