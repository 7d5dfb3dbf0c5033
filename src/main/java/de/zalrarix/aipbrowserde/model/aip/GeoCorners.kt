/*
 * Serializable set of four corner GeoPoints; unlike GeoCircle, it does not implement GeoArea.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class GeoCorners(
    val upperLeft: GeoPoint,
    val lowerLeft: GeoPoint,
    val lowerRight: GeoPoint,
    val upperRight: GeoPoint,
)
