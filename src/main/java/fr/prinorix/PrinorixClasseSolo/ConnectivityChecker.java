/*
 * Provides three separate connectivity tests: whether the system reports an active, connected
 * network; whether a TCP connection to a host and port succeeds within two seconds; and whether
 * one ping through the system ping binary gets a reply. Only the socket test is asynchronous. It
 * runs on AsyncTask's executor and reports through PostCheckConnectivityListener on that
 * background thread. The other two tests return their answer directly and block the calling thread
 * while they run.
 */
package fr.prinorix.PrinorixClasseSolo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * Cette classe est en charge la vérification de la connexion internet.
 *
 */
public class ConnectivityChecker {

    /**
     * Docn checking if server is reachable or not
     *
     *  @param ipAddress à vérifier
     *  @param delegate fonction à appeler au moment où la valeur est mise à jour.
     *
     */
    public static void isServerReachable(final String ipAddress, final int port, final PostCheckConnectivityListener delegate) {

        // AsyncTask.execute queues the Runnable on AsyncTask's default serial executor, so it runs
        // after any AsyncTask work already queued.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SocketAddress sockaddr = new InetSocketAddress(ipAddress, port);
                // Create an unbound socket
                Socket sock = new Socket();

                // This method will block no more than timeoutMs.
                // If the timeout occurs, SocketTimeoutException is thrown.
                int timeoutMs = 2000;   // 2 seconds
                try {
                    // connect blocks for at most 2000 ms; success only means the TCP handshake
                    // completed, and no data is sent.
                    sock.connect(sockaddr, timeoutMs);
                    sock.close();
                    // The return makes sure the delegate is called exactly once, so the false call
                    // below is skipped.
                    delegate.onCheckServerConnexion(true);
                    return;
                } catch (SocketTimeoutException ex) {
                    System.out.println("SocketTimeoutException " + ipAddress + ":" + port + " " + ex);
                } catch (IOException ex) {
                    System.out.println("IOException - Impossible de se connecter vers l'adresse suivante" + ipAddress + ":" + port + " " + ex);
                }
                // Reached after a timeout or any other IOException, for example a refused
                // connection or a host that cannot be resolved.
                delegate.onCheckServerConnexion(false);
            }
        });
    }

    /**
     * Permet de vérifer si l'utilisateur a une connexion internet.
     *
     * @param context contexte de l'application.
     * @return un booléen indiquant si l'utilisateur a une connexion internet.
     */
    public static boolean checkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        // If the system service is unavailable, cm is null and the result is treated as no
        // network.
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // Network info can exist while the network is still connecting; only a connected network
        // counts.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Pinging to the server to check for live connectivity.
     *
     * @param ipAddress adresse à tester
     * @return Si l'adresse répond au ping
     */
    public static boolean pingIP(String ipAddress) {
        Runtime runtime = Runtime.getRuntime();
        try {
            // "-c 1" sends one packet, and waitFor blocks until ping exits; exit code 0 means a
            // reply arrived, while an interruption or a failed exec gives false.
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + ipAddress);
            int mExitValue = mIpAddrProcess.waitFor();
            return (mExitValue == 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
        }
        return false;
    }
}
