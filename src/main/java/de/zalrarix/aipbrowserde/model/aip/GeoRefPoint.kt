package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

/**
 * Geographic reference point.
 *
 * [longitude] is the X coordinate of the geographic map point (longitude).
 * [latitude] is the Y coordinate of the geographic map point (latitude).
 * [x] is the X coordinate of the corresponding page coordinate.
 * [y] is the Y coordinate of the corresponding page coordinate.
 */
@Serializable
data class GeoRefPoint(
    val longitude: Double,
    val latitude: Double,
    val x: Double,
    val y: Double,
)
