/*
 * Holds a store product id and two link prefixes that take an appended application id.
 */
package fr.prinorix.solo.constant

class StoreConst {
    companion object {
        const val PremiumAccount = "comptepremiumgpsolo"
        const val Uri = "market://details?id="
        const val Url = "https://play.google.com/store/apps/details?id="
    }
}
