/*
 * Holds serializable page-image metadata: dates, checksum, scale, rotation, pixel size and a crop
 * box from min to max corners.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

/**
 * Decoding fills a missing rotationOffset with 0.
 */
@Serializable
data class GeoInfo(
    val permPageId: String,
    val effectiveIsoDate: String,
    val modifIsoDate: String,
    val checksumAlgorithm: String,
    val checksumHexValue: String?,
    val invScale: Int,
    val rotationOffset: Int = 0,
    val pageImgWidth: Int,
    val pageImgHeight: Int,
    val cropMinX: Int,
    val cropMinY: Int,
    val cropMaxX: Int,
    val cropMaxY: Int
)
