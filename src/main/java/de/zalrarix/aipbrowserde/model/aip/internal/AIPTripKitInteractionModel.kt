package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.mpcore.gis.geo.GeoBounds

import okio.Path

/**
 * Model to provide functions that are required for exporting pages or georeferenced cropped
 * images to file(s).
 */
internal interface AIPTripKitInteractionModel {
    val language: AIPLang

    /**
     * Used to report recoverable problems to the user instead of throwing, such as an invalid
     * export directory, which is titled "Trip-Kit export".
     */
    fun addMessage(type: AIPModelMessageType, title: String, text: String)
    /**
     * Bulk variant, for example for forwarding a message list collected during a cropped image
     * export.
     */
    fun addMessages(messages: List<AIPModelMessage>)

    /**
     * Returns the resolved image for the specified permanent page ID.
     */
    fun pageImage(permPageId: String): ByteArray?

    /**
     * Returns the georeference information of AIP pages for the specified [geoBounds].
     *
     * @param geoBounds geographical bounds
     * @return list of georeference information
     */
    fun pageGeoReferences(geoBounds: GeoBounds): List<AIPPageGeoReference>

    /**
     * Exports the cropped georeferenced page image of the specified type to the specified [exportDir].
     *
     * @param baseName the base name of the exported files (without file extension)
     * @param exportDir the directory to which the images shall be exported
     * @param pageImageBytes byte array of the image to export
     * @param geoRef the georeference information of the page
     * @param geoRefType the georeferenced image type (JPEG etc.) for export
     * @param messagelist the message list to which any messages will be added
     * @param verbose whether to report verbosely
     * @return checksum hex value of the exported image file, or `null` if nothing was exported
     * @see GeoRefType
     */
    fun exportCroppedGeoreferencedPageImage(
        baseName: String,
        exportDir: Path,
        pageImageBytes: ByteArray,
        geoRef: AIPPageGeoReference,
        geoRefType: GeoRefType,
        messagelist: MutableList<AIPModelMessage>,
        verbose: Boolean = true
    ): String?

    /**
     * Returns references for the specified [titles].
     *
     * @param titles titles for which to return references, can be aerodrome folder
     * or non-aerodrome entity titles
     * @return list of references for the specified [titles]
     */
    fun getReferencesForTitles(titles: List<String>): List<AIPReference>

    /**
     * Returns `true` if the specified [reference] is an aerodrome;
     * otherwise returns `false`.
     */
    fun isAerodromeReference(reference: AIPReference): Boolean

    /**
     * Returns the aerodrome reference of the specified [pageReference] or `null`, if
     * there is none.
     */
    fun getAerodromeReferenceFor(pageReference: AIPReference): AIPReference?

    /**
     * Returns the references the specified [childId] is child of.
     */
    fun getReferencesForChildId(childId: String): List<AIPReference>

    /**
     * Exports the specified [references] as PDF to [exportDir], using [baseName] and
     * [counterOffset] for naming and reporting the progress via [progress].
     */
    fun exportPagesAsPDF(
        baseName: String,
        exportDir: String,
        references: List<AIPReference>,
        counterOffset: Int,
        progress: (Int, String) -> Unit
    )
}
