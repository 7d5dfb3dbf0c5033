/*
 * Immutable value holding three ICAO strings and an isArtificial flag that defaults to false.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

data class ICAOExtracts(
        val icaoBaseName: String,
        val icaoCountry: String,
        val icaoCode: String,
        val isArtificial: Boolean = false
)
