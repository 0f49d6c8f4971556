/*
 * Rotation names kept as plain string constants rather than enum values.
 */
package fr.prinorix.solo.enums

class RotationMode {
    companion object {
        val Portrait = "portrait"
        val Landscape = "landscape"
    }
}
