/*
 * Holds one point as a serializable pair of longitude and latitude doubles.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(
	val longitude: Double,
	val latitude: Double,
)
