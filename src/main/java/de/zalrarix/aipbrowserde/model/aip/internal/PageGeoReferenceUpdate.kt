/*
 * Replaces one page's stored geo-reference through an AIPDBManager when invoked as a function, so
 * it can be queued as a deferred database action. Removal always runs first; when a reference is
 * present, each of its points is written as a tuple row, followed by one page geo-info row.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference

/**
 * Holds only the page id and the optional reference, and runs no queries until invoke is called.
 */
internal class PageGeoReferenceUpdate(
    private val pagePermId: String,
    private val geoReference: AIPPageGeoReference?
) :  (AIPDBManager) -> Unit {

    override fun invoke(manager: AIPDBManager) {
        // Existing geo info for the page is always deleted first, so a null reference clears it
        // and a non-null one replaces it.
        manager.deletePageGeoInfo(pagePermId)
        geoReference?.also { georef ->
            require(pagePermId == georef.info.permPageId)
            georef.refPoints.forEach { refPoint ->
                manager.queries.insertOrReplaceGeoRefPointTuple(
                    null,
                    pagePermId,
                    refPoint.longitude,
                    refPoint.latitude,
                    refPoint.x,
                    refPoint.y
                )
            }
            // The numeric info fields are converted with toLong() because the query takes Long
            // values.
            georef.info.also { info ->
                manager.queries.insertOrReplacePageGeoInfo(
                    pagePermId,
                    georef.name,
                    info.effectiveIsoDate,
                    info.modifIsoDate,
                    info.checksumAlgorithm,
                    info.checksumHexValue,
                    info.invScale.toLong(),
                    info.rotationOffset.toLong(),
                    info.pageImgWidth.toLong(),
                    info.pageImgHeight.toLong(),
                    info.cropMinX.toLong(),
                    info.cropMinY.toLong(),
                    info.cropMaxX.toLong(),
                    info.cropMaxY.toLong(),
                )
            }
        }
    }
}
