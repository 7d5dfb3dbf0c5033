/*
 * Serializable GeoArea bounded by west, south, east and north edges, encoded under the name
 * GeoRectangle.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "GeoRectangle")
data class GeoRectangle(
	val west: Double,
	val south: Double,
	val east: Double,
	val north: Double,
) : GeoArea
