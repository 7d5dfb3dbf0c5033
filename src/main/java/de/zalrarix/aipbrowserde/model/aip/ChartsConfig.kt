/*
 * Serializable chart settings: covered areas, inverse-scale bounds, and an image format that
 * defaults to webp.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class ChartsConfig(
    val coveredArea: List<GeoArea>,
    val minInvScale: Double,
    val maxInvScale: Double,
    val imageFormat: String = "webp"
)
