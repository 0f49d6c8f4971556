/*
 * Two named modes, Development and Production, for telling environments apart.
 */
package fr.prinorix.solo.enums

enum class EnvironmentMode {
    Development, Production
}
