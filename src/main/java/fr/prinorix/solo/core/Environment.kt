package fr.prinorix.solo.core

import fr.prinorix.solo.constant.EnvironmentConst
import fr.prinorix.solo.enums.EnvironmentMode

class Environment {
    companion object {
        val currentEnv = EnvironmentMode.Production
        val const = EnvironmentConst
        /**
         * The JVM property prinorix.mainUrlPrefix points the maintenance web service elsewhere
         * (a host run or a test on this machine).
         */
        val mainUrlPrefix: String get() { return System.getProperty("prinorix.mainUrlPrefix", "https://www.${const.domainName}/")}
        /**
         * The trailing "#" puts the page names after it into the URL fragment.
         */
        val gameUrlPrefix: String get() { return "https://${const.game}.${const.domainName}/#"}
        val gameUrl: String get() { return gameUrlPrefix +
            if (currentEnv == EnvironmentMode.Production) const.pageProduction
            else const.pageDevelopement}
        val maintenanceWSUrl: String get() { return mainUrlPrefix + const.pathMaintenanceWS + const.appId}
        val maintenancePageUrl: String get() { return gameUrlPrefix + const.pageMaintenance }
    }
}
