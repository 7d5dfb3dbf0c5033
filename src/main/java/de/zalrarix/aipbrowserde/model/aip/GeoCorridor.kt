package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fixed SerialName keeps the GeoArea type tag stable if renamed.
 */
@Serializable
@SerialName("GeoCorridor")
data class GeoCorridor(
    val points: List<GeoPoint>, // Abfolge von Punkten
    val distance: Double,      // Breite des Korridors (+/-)
) : GeoArea
