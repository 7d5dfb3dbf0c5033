/*
 * Builds an AIPPageGeoInfo from fourteen row values, passing each straight to the constructor in
 * the order received, so it can serve as the mapper for GetAllPageGeoInfosCursorMapper.
 */
package de.zalrarix.aipbrowserde

internal object GetAllPageGeoInfosFactory : Function14<String, String, String, String, String, String?, Long, Long, Long, Long, Long, Long, Long, Long, AIPPageGeoInfo> {
    /**
     * Parameter order has to follow the cursor mapper's column order, indices 0 to 13; swapping
     * two Long arguments such as cropMinX and cropMinY would still compile but would mix up the
     * values.
     */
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
        cropMaxY: Long,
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
