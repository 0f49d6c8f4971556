/*
 * Holds the fixed values the app uses for its server: host name, raw IP, the game and maintenance
 * URLs, the premium product id, the account limit and the application id. Every method returns a
 * literal or a string built from literals, so nothing can change them while the app runs; only the
 * JVM properties prinorix.domainIp and prinorix.mainUrlPrefix point the IP and the maintenance web
 * service elsewhere (a host run or a test on this machine).
 */
package fr.prinorix.PrinorixClasseSolo;

public class Configuration {

    // Version de l'app
    public static final String config = "public";
    /**
     * DEV and PUBLIC are the values config can take; config holds PUBLIC's value, and nothing here
     * branches on it.
     */
    public static final String DEV = "dev";
    public static final String PUBLIC = "public";

    public static final String get_domain_name() {
        return "game-host.example";
    }

    /**
     * This literal IP is what the raw socket probe targets, so it must be kept in line with
     * get_domain_name by hand.
     */
    public static final String get_domain_ip() {
        return System.getProperty("prinorix.domainIp", "203.0.113.8");
    }

    // Accès à la page du jeu
    public static final String get_url_game() {
        String dns_name = "solo." + get_domain_name(); //ajout de solo. au début
        String protocol = "https";
        // The format ends the URL with an empty fragment, so the result ends in "index.html#".
        return String.format("%s://%s/index.html#%s", protocol, dns_name, "");
    }

    public static final String url_check_maintenance() {
        // appID is sent as a query parameter so the server can answer for this application.
        return System.getProperty("prinorix.mainUrlPrefix", "https://www.game-host.example/") + "20ans/webserv_api.php?appID=" + appID();
    }

    public static final String url_maintenance() {
        return "https://solo.game-host.example/test.html";
    }

    public static final int maxGPAccounts() {
        return 4;
    }

    public static final String idProductPremiumAccountGP() {
        return "comptepremiumgpsolo";
    }

    public static final String appID () {
        return "fr.prinorix.PrinorixClasseSolo";
    }
}
