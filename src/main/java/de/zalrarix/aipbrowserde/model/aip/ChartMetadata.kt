/*
 * Serializable record for one chart's file path, ISO dates, checksum and GeoCorners.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names as the encoded field names by default.
 */
@Serializable
data class ChartMetadata(
    val name: String,
    val filePath: String,
    val effectiveIsoDate: String,
    val modifIsoDate: String,
    val checksumAlgorithm: String,
    val checksumHexValue: String,
    val invScale: Int,
    val geoCorners: GeoCorners
)
