package de.zalrarix.aipbrowserde

/**
 * @property id The page id
 * @property name The page name
 * @property effectiveIsoDate Date from which onwards this version is effective as an ISO-8601
 * date string
 * @property modifIsoDate The date of the last modification of this item
 * @property checksumAlgorithm Name of the algorithm used for the checksum
 * @property checksumHexValue Checksum value as a hex value
 * @property invScale Inverse of the scale used when generating the page image
 * @property rotationOffset Rotation offset from original page
 * @property pageImgWidth Width of the page image
 * @property pageImgHeight Height of the page image
 * @property cropMinX Pixel value X-min for crop area
 * @property cropMinY Pixel value Y-min for crop area
 * @property cropMaxX Pixel value X-max for crop area
 * @property cropMaxY Pixel value Y-max for crop area
 */
data class AIPPageGeoInfo(
    val id:                 String,
    val name:               String,
    val effectiveIsoDate:   String,
    val modifIsoDate:       String,
    val checksumAlgorithm:  String,
    val checksumHexValue:   String?,
    val invScale:           Long,
    val rotationOffset:     Long,
    val pageImgWidth:       Long,
    val pageImgHeight:      Long,
    val cropMinX:           Long,
    val cropMinY:           Long,
    val cropMaxX:           Long,
    val cropMaxY:           Long
)
