/*
 * Each predicate tests one candidate value, some against fixed bounds and others against values
 * already stored in the reference's info. Crop minimums are bounded by the stored crop maximums,
 * and crop maximums by the stored minimums and the image size. Reference point pixels must fall
 * inside the stored crop box. Page bounds accept only zero or the stored image dimensions.
 */
package de.zalrarix.aipbrowserde.model.aip

/**
 * Range checks for the values of a page geo reference. Every check fails without a reference or a value.
 */
internal class Validator(private val pageGeoReference: AIPPageGeoReference?) {
    /**
     * Any positive value passes, and zero or a negative value fails.
     */
    fun invScaleIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v > 0
    }

    /**
     * Only zero passes, so the page origin is fixed, and pageMinY follows the same rule.
     */
    fun pageMinXIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v == 0
    }

    fun pageMinYIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v == 0
    }

    /**
     * Only the stored image width passes, and pageMaxY likewise requires the stored image height.
     */
    fun pageMaxXIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v == pageGeoReference.info.pageImgWidth
    }

    fun pageMaxYIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v == pageGeoReference.info.pageImgHeight
    }

    /**
     * The range is half-open: with a stored cropMaxX of 800, values 0 through 799 pass. The bound
     * is the stored maximum, not a maximum being entered at the same time.
     */
    fun cropMinXIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            0 <= v &&
            v < pageGeoReference.info.cropMaxX
    }

    fun cropMinYIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            0 <= v &&
            v < pageGeoReference.info.cropMaxY
    }

    /**
     * The value must be above the stored cropMinX and at most the image width: with cropMinX 10
     * and width 1000, values 11 through 1000 pass.
     */
    fun cropMaxXIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            pageGeoReference.info.cropMinX < v &&
            v <= pageGeoReference.info.pageImgWidth
    }

    fun cropMaxYIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            pageGeoReference.info.cropMinY < v &&
            v <= pageGeoReference.info.pageImgHeight
    }

    /**
     * Both ends are inclusive, so -180 and 180 pass, and the latitude checks use -90 to 90.
     */
    fun refPt1LonDegIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= -180 &&
            v <= 180
    }

    /**
     * Minutes accept 0 through 59, so a value of 60 fails.
     */
    fun refPt1LonMinIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= 0 &&
            v <= 59
    }

    fun refPt1LatDegIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= -90 &&
            v <= 90
    }

    fun refPt1LatMinIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= 0 &&
            v <= 59
    }

    /**
     * The crop edges themselves pass: with a stored crop x from 10 to 800, both 10 and 800 are
     * accepted.
     */
    fun refPt1XIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= pageGeoReference.info.cropMinX &&
            v <= pageGeoReference.info.cropMaxX
    }

    fun refPt1YIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= pageGeoReference.info.cropMinY &&
            v <= pageGeoReference.info.cropMaxY
    }

    /**
     * The second point uses the same bounds as the first.
     */
    fun refPt2LonDegIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= -180 &&
            v <= 180
    }

    fun refPt2LonMinIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= 0 &&
            v <= 59
    }

    fun refPt2LatDegIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= -90 &&
            v <= 90
    }

    fun refPt2LatMinIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= 0 &&
            v <= 59
    }

    /**
     * Pixel values are checked against the stored crop box with edges inclusive, as for the first
     * point.
     */
    fun refPt2XIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= pageGeoReference.info.cropMinX &&
            v <= pageGeoReference.info.cropMaxX
    }

    fun refPt2YIsValid(v: Int?): Boolean {
        return pageGeoReference != null &&
            v != null &&
            v >= pageGeoReference.info.cropMinY &&
            v <= pageGeoReference.info.cropMaxY
    }
}
