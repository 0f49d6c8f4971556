package fr.prinorix.solo.constant

class EnvironmentConst {
    companion object {
        val game = "solo"
        val domainName = "gamesite.example"
        /**
         * The game server that the reachability probe connects to; the JVM property
         * prinorix.domainIp points it elsewhere (a host run or a test on this machine).
         */
        val domainIp = System.getProperty("prinorix.domainIp", "203.0.113.8")
        val appId = "APP_ID_PLACEHOLDER"
        val pageDevelopement = "index_preprod.html"
        val pageProduction = "index.html"
        val pageMaintenance = "test.html"
        val pathMaintenanceWS = "20ans/webserv_api.php?appID="
        val maxAccountRegister = 4
        /**
         * Number of seconds, read by ConnectivityChecker.scheduleCheck as the delay before a
         * single reachability probe.
         */
        var checkConnectivityInterval = 15.toLong()
    }
}
