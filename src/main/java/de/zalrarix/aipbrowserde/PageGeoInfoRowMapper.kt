/*
 * Builds an AIPPageGeoInfo from fourteen row values passed straight through in order, which
 * matches the mapper signature of PageGeoInfoCursorMapper.
 */
package de.zalrarix.aipbrowserde

/**
 * Every argument is positional, so swapping two values of the same type, such as cropMinX and
 * cropMinY, would still compile but yield a wrong object.
 */
internal object PageGeoInfoRowMapper : Function14<String, String, String, String, String, String?, Long, Long, Long, Long, Long, Long, Long, Long, AIPPageGeoInfo> {
  override fun invoke(
    id: String,
    name: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    checksumAlgorithm: String,
    checksumHexValue: String?,
    invScale: Long,
    rotationOffset: Long,
    pageImgWidth: Long,
    pageImgHeight: Long,
    cropMinX: Long,
    cropMinY: Long,
    cropMaxX: Long,
    cropMaxY: Long
  ): AIPPageGeoInfo = AIPPageGeoInfo(
    id,
    name,
    effectiveIsoDate,
    modifIsoDate,
    checksumAlgorithm,
    checksumHexValue,
    invScale,
    rotationOffset,
    pageImgWidth,
    pageImgHeight,
    cropMinX,
    cropMinY,
    cropMaxX,
    cropMaxY
  )
}
