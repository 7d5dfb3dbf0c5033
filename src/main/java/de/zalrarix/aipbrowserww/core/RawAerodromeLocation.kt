/*
 * Holds one aerodrome's name, ICAO code and decimal-degree position.
 */
package de.zalrarix.aipbrowserww.core

data class RawAerodromeLocation(
    val name: String,
    val icaoCode: String,
    val longitude: Double,
    val latitude: Double
)
