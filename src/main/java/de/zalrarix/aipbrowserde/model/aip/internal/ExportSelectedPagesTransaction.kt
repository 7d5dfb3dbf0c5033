/*
 * Runs as a database transaction body that exports the selected page's high-res image into the
 * model's export directory. invoke reads the page and its high-res bytes through the model, then
 * writes the plain image, and then, if a geo reference is stored for the page, writes one cropped
 * geo-referenced image for each enabled flag in the current model state. Every export call gets
 * the same base name, the same image bytes and the same message list, so all of them can add
 * messages to the one list the caller passed in.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference

/**
 * Exports the selected page's high-res image, first as a plain image and then once for each
 * geo-reference type enabled in the model state.
 */
internal class ExportSelectedPagesTransaction(
    private val selection: AIPModelSelection,
    private val model: AIPModelImpl,
    private val baseName: String,
    private val messageList: MutableList<AIPModelMessage>
) : (AIPDBManager) -> Unit {
    /**
     * The manager argument is not used here: the page, image and geo reference all come through
     * the model. Each flag is read from model._aipModelState.value when its check runs, not
     * captured once at the start. The exports always run in a fixed order, VfrNav, SimpleVfr,
     * EsriWf, GeoTiff, GeoPdf and then MpCoPilot, so their messages are appended in that order.
     */
    override fun invoke(manager: AIPDBManager) {
        // Nothing is exported without a page or without a high-res image. Geo-referenced exports
        // additionally need a stored geo reference for the page.
        selection.page?.let { aipPage ->
            model.getHighResImage(
                id = aipPage.id
            )?.let { pageImageBytes ->
                val pageRotationOffset = aipPage.rotationOffset.toInt()

                // Export plain image
                model.aipPageExporter.exportPageImage(
                    baseName = baseName,
                    exportDir = model.exportDir,
                    pageImageBytes = pageImageBytes,
                    rotationOffset = pageRotationOffset,
                    messagelist = messageList
                )

                // Export geo-referenced image
                model.aipDBManager.pageGeoReference(aipPage.id)?.let { aipPageGeoReference ->
                    if (model._aipModelState.value.geoRefVfrNav) exportCroppedGeoreferencedPageImage(
                        model = model,
                        baseName = baseName,
                        pageImageBytes = pageImageBytes,
                        geoRef = aipPageGeoReference,
                        messagelist = messageList,
                        geoRefType = GeoRefType.VfrNav
                    )
                    // Each enabled flag triggers its own export of the same image and geo
                    // reference, independent of the other types.
                    if (model._aipModelState.value.geoRefSimpleVfr) exportCroppedGeoreferencedPageImage(
                        model = model,
                        baseName = baseName,
                        pageImageBytes = pageImageBytes,
                        geoRef = aipPageGeoReference,
                        messagelist = messageList,
                        geoRefType = GeoRefType.SimpleVfr
                    )
                    // Flag names and type names differ here. geoRefEsri selects EsriWf, geoRefTiff
                    // selects GeoTiff and geoRefPdf selects GeoPdf, so keep these pairings when
                    // adding or renaming types.
                    if (model._aipModelState.value.geoRefEsri) exportCroppedGeoreferencedPageImage(
                        model = model,
                        baseName = baseName,
                        pageImageBytes = pageImageBytes,
                        geoRef = aipPageGeoReference,
                        messagelist = messageList,
                        geoRefType = GeoRefType.EsriWf
                    )
                    if (model._aipModelState.value.geoRefTiff) exportCroppedGeoreferencedPageImage(
                        model = model,
                        baseName = baseName,
                        pageImageBytes = pageImageBytes,
                        geoRef = aipPageGeoReference,
                        messagelist = messageList,
                        geoRefType = GeoRefType.GeoTiff
                    )
                    if (model._aipModelState.value.geoRefPdf) exportCroppedGeoreferencedPageImage(
                        model = model,
                        baseName = baseName,
                        pageImageBytes = pageImageBytes,
                        geoRef = aipPageGeoReference,
                        messagelist = messageList,
                        geoRefType = GeoRefType.GeoPdf
                    )
                    // MpCoPilot is the last export. When no flag is enabled, only the plain image
                    // is written even though a geo reference exists.
                    if (model._aipModelState.value.geoRefMpCoPilot) exportCroppedGeoreferencedPageImage(
                        model = model,
                        baseName = baseName,
                        pageImageBytes = pageImageBytes,
                        geoRef = aipPageGeoReference,
                        messagelist = messageList,
                        geoRefType = GeoRefType.MpCoPilot
                    )
                }
            }
        }
    }

    /**
     * Passes its arguments on unchanged and adds only the model's export directory, so each call
     * above can leave the directory out.
     */
    private fun exportCroppedGeoreferencedPageImage(
        model: AIPModelImpl,
        baseName: String,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        messagelist: MutableList<AIPModelMessage>,
        geoRefType: GeoRefType
    ) {
        // Unlike the plain export, no rotation offset is passed here. Besides the image bytes, the
        // geo reference and its type are the only page-specific inputs.
        model.aipPageExporter.exportCroppedGeoreferencedPageImage(
            baseName = baseName,
            exportDir = model.exportDir,
            pageImageBytes = pageImageBytes,
            geoRef = geoRef,
            geoRefType = geoRefType,
            messagelist = messagelist
        )
    }
}
