/*
 * Circular GeoArea from a center GeoPoint and radius, serialized under the name GeoCircle.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GeoCircle")
data class GeoCircle(
    val center: GeoPoint,
    val radius: Double,
) : GeoArea
