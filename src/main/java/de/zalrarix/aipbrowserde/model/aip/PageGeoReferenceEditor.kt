/*
 * Builds the editing state for one page's geo reference. It first settles a starting geo
 * reference: the given one, or a new one made from the page image's metadata and checksum. It then
 * splits the starting values into 21 integer text fields, each checked through one shared
 * Validator, and reassembles them into a new geo reference on demand. Reference point angles are
 * split into whole degrees and minutes when read and joined back when the result is built, so any
 * fraction of a minute is lost.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.model.aip.internal.defaultChecksumAlgorithm
import de.zalrarix.aipbrowserde.model.aip.internal.hexChecksum
import de.zalrarix.system.ImageFactoryService
import kotlinx.collections.immutable.persistentListOf
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.lighthousegames.logging.KmLog
import org.lighthousegames.logging.logging
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Logger private to this file.
 */
private val log: KmLog = logging()

/**
 * Editable values of the geo reference of one page. Each value is checked by the Validator against
 * the page's geo reference; a page without one gets a new geo reference that spans the whole page
 * image and has no reference points yet. Built without page, the editor has no geo reference and
 * every value is invalid.
 */
class PageGeoReferenceEditor(
    page: AIPPage? = null,
    title: String = "",
    pageImage: ByteArray? = null,
    pageGeoReference: AIPPageGeoReference? = null
) : KoinComponent {
    // Koin's inject is lazy, so the service is resolved on first use, which is inside
    // newPageGeoReference during construction. This declaration must stay above
    // initialPageGeoReference, because initializers run in order.
    private val imageFactoryService: ImageFactoryService by inject()

    // The geo reference the values start from and are checked against
    private val initialPageGeoReference: AIPPageGeoReference? =
        pageGeoReference ?: if (page != null && pageImage != null) newPageGeoReference(page, title, pageImage) else null

    // All 21 check adapters below share this one instance, built once from the starting geo
    // reference, which may be null.
    private val validator = Validator(initialPageGeoReference)

    // The new geo reference of a page without one has no scale yet.
    val invScale = IntTextFieldValue(pageGeoReference?.info?.invScale, InvScaleIsValid(validator))
    // Uses let to start at 0 whenever a geo reference exists and to stay empty otherwise.
    val pageMinX = IntTextFieldValue(initialPageGeoReference?.let { 0 }, PageMinXIsValid(validator))
    val pageMinY = IntTextFieldValue(initialPageGeoReference?.let { 0 }, PageMinYIsValid(validator))
    // For a new geo reference these sizes already have width and height swapped for a turned page.
    val pageMaxX = IntTextFieldValue(initialPageGeoReference?.info?.pageImgWidth, PageMaxXIsValid(validator))
    val pageMaxY = IntTextFieldValue(initialPageGeoReference?.info?.pageImgHeight, PageMaxYIsValid(validator))
    val cropMinX = IntTextFieldValue(initialPageGeoReference?.info?.cropMinX, CropMinXIsValid(validator))
    val cropMinY = IntTextFieldValue(initialPageGeoReference?.info?.cropMinY, CropMinYIsValid(validator))
    val cropMaxX = IntTextFieldValue(initialPageGeoReference?.info?.cropMaxX, CropMaxXIsValid(validator))
    val cropMaxY = IntTextFieldValue(initialPageGeoReference?.info?.cropMaxY, CropMaxYIsValid(validator))

    // With fewer than two stored points, the fields of the missing point start empty. Points past
    // the second are not edited, and currentPageGeoReference drops them.
    private val refPt1 = initialPageGeoReference?.refPoints?.getOrNull(0)
    private val refPt2 = initialPageGeoReference?.refPoints?.getOrNull(1)

    // Degrees and minutes come from the same rounded minute count, so 8.9999 gives 9˚ 0' rather
    // than 8˚ 60': 539.994 rounds to 540, 540 / 60 is 9 and 540 % 60 is 0.
    val refPt1LonDeg = IntTextFieldValue(refPt1?.longitude?.let { degrees(it) }, RefPt1LonDegIsValid(validator))
    val refPt1LonMin = IntTextFieldValue(refPt1?.longitude?.let { minutes(it) }, RefPt1LonMinIsValid(validator))
    val refPt1LatDeg = IntTextFieldValue(refPt1?.latitude?.let { degrees(it) }, RefPt1LatDegIsValid(validator))
    val refPt1LatMin = IntTextFieldValue(refPt1?.latitude?.let { minutes(it) }, RefPt1LatMinIsValid(validator))
    // Pixel positions are rounded to whole pixels, so 12.5 becomes 13.
    val refPt1X = IntTextFieldValue(refPt1?.x?.roundToInt(), RefPt1XIsValid(validator))
    val refPt1Y = IntTextFieldValue(refPt1?.y?.roundToInt(), RefPt1YIsValid(validator))
    val refPt2LonDeg = IntTextFieldValue(refPt2?.longitude?.let { degrees(it) }, RefPt2LonDegIsValid(validator))
    val refPt2LonMin = IntTextFieldValue(refPt2?.longitude?.let { minutes(it) }, RefPt2LonMinIsValid(validator))
    val refPt2LatDeg = IntTextFieldValue(refPt2?.latitude?.let { degrees(it) }, RefPt2LatDegIsValid(validator))
    val refPt2LatMin = IntTextFieldValue(refPt2?.latitude?.let { minutes(it) }, RefPt2LatMinIsValid(validator))
    val refPt2X = IntTextFieldValue(refPt2?.x?.roundToInt(), RefPt2XIsValid(validator))
    val refPt2Y = IntTextFieldValue(refPt2?.y?.roundToInt(), RefPt2YIsValid(validator))

    // Only the all-valid check in currentPageGeoReference uses this list. A field left out would
    // not block that check while it is invalid.
    private val fields = listOf(
        invScale, pageMinX, pageMinY, pageMaxX, pageMaxY, cropMinX, cropMinY, cropMaxX, cropMaxY,
        refPt1LonDeg, refPt1LonMin, refPt1LatDeg, refPt1LatMin, refPt1X, refPt1Y,
        refPt2LonDeg, refPt2LonMin, refPt2LatDeg, refPt2LatMin, refPt2X, refPt2Y
    )

    /**
     * The geo reference made of the current values with the two reference points, or null while a
     * value is invalid.
     */
    val currentPageGeoReference: AIPPageGeoReference?
        get() {
            val geoReference = initialPageGeoReference ?: return null
            // value() reads each field with !!, so it relies on every field here being valid and
            // holding a number.
            if (fields.any { !it.stateFlow.value.isValid }) return null
            // The copy keeps the name, page id, dates, checksum, rotation and image size of the
            // starting geo reference, and it replaces all reference points with exactly two.
            return geoReference.copy(
                info = geoReference.info.copy(
                    invScale = value(invScale),
                    cropMinX = value(cropMinX),
                    cropMinY = value(cropMinY),
                    cropMaxX = value(cropMaxX),
                    cropMaxY = value(cropMaxY)
                ),
                refPoints = persistentListOf(
                    GeoRefPoint(
                        longitude = angle(value(refPt1LonDeg), value(refPt1LonMin)),
                        latitude = angle(value(refPt1LatDeg), value(refPt1LatMin)),
                        x = value(refPt1X).toDouble(),
                        y = value(refPt1Y).toDouble()
                    ),
                    GeoRefPoint(
                        longitude = angle(value(refPt2LonDeg), value(refPt2LonMin)),
                        latitude = angle(value(refPt2LatDeg), value(refPt2LatMin)),
                        x = value(refPt2X).toDouble(),
                        y = value(refPt2Y).toDouble()
                    )
                )
            )
        }

    // A geo reference of the whole page image; width and height are swapped for a page turned by 90 or 270 degrees.
    private fun newPageGeoReference(page: AIPPage, title: String, pageImage: ByteArray): AIPPageGeoReference {
        log.debug { "Create new page georeference for '$title'." }
        // This call is the first use of the injected service, so the Koin lookup happens here.
        val imageMetadata = imageFactoryService.getMetadata(pageImage)
        val rotationOffset = page.rotationOffset.toInt()
        // Only exactly 90 or 270 counts as turned. Any other value, such as 180 or -90, keeps the
        // image's own width and height.
        val turned = rotationOffset == 90 || rotationOffset == 270
        val width = if (turned) imageMetadata.height else imageMetadata.width
        val height = if (turned) imageMetadata.width else imageMetadata.height
        return AIPPageGeoReference(
            name = title,
            info = GeoInfo(
                permPageId = page.id,
                effectiveIsoDate = page.effectiveIsoDate,
                modifIsoDate = page.modifIsoDate,
                checksumAlgorithm = defaultChecksumAlgorithm,
                checksumHexValue = hexChecksum(pageImage),
                invScale = 0,
                rotationOffset = rotationOffset,
                pageImgWidth = width,
                pageImgHeight = height,
                cropMinX = 0,
                cropMinY = 0,
                cropMaxX = width,
                cropMaxY = height
            ),
            refPoints = persistentListOf()
        )
    }

    // Throws NullPointerException on an empty field, so call it only after every field has passed
    // the validity check.
    private fun value(field: IntTextFieldValue): Int = field.stateFlow.value.value!!

    // Whole degrees and minutes of an angle, e.g. 8.52 gives 8˚ 31' and -8.52 gives -8˚ 31'.
    private fun degrees(angle: Double): Int = (abs(angle) * 60).roundToInt().let { if (angle < 0) -(it / 60) else it / 60 }

    // The result always lies between 0 and 59, because the sign is carried by the degrees alone.
    private fun minutes(angle: Double): Int = (abs(angle) * 60).roundToInt() % 60

    // Reverses degrees and minutes, with the minutes taking the sign of the degrees. For example,
    // -8 and 31 give -8 - 31/60.0 ≈ -8.5167, which is -8.52 minus the part lost to rounding.
    private fun angle(degrees: Int, minutes: Int): Double =
        if (degrees < 0) degrees - minutes / 60.0 else degrees + minutes / 60.0
}
