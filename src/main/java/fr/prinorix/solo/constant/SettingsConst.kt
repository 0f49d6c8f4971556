/*
 * Holds the string keys of stored settings; AppInfo reads AllowInAppPayment from the preferences
 * file named by Startup, so every reader and writer of an entry must share these constants.
 */
package fr.prinorix.solo.constant

class SettingsConst {
    companion object {
        /**
         * Used as the name of a preferences file, not as a key inside one.
         */
        const val Startup = "Startup"
        const val PremiumAccounts = "premiumAccounts"
        const val PrivacyPolicy = "PrivacyPolicy"
        const val RateThisApp = "RateThisApp"
        const val RateValue = "RateDelay"
        const val RateDelay = "RateDelay"
        const val RateDone = "RateDone"

        const val PrivacyPolicyAgreed = "PrivacyPolicyAgreed"
        const val CountRemainingPremiumAccountsPaidAndUnused = "cptCreatePremiumGP"
        const val DeviceToken ="deviceToken"
        const val ClientAccount ="clientAccount"
        const val AllowInAppPayment ="allowInAppPayment"
        const val ListTeacherForInAppPaymentValidation ="listTeacherInAppPaymentValidation"

        const val IncrementPaymentCounter = "IncrementPaymentCounter"
    }
}
