/*
 * Serializable chart listing: a version string plus metadata for each chart.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class ChartsToc(
    val version: String,
    val charts: List<ChartMetadata>
)
