package de.zalrarix.core.gis

import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Some self maintained attempt to provide helper functions to handle geographical data.
 */


private fun toDecimalDegree(deg: Int, min: Int, sec: Int = 0): Double {
    require(deg in -180..180) { "Degrees ($deg) are out of range [-180, 180]" }
    require(min in 0..59) { "Minutes ($min) are out of range [0, 59]" }
    require(sec in 0..59) { "Seconds ($sec) are out of range [0, 59]" }
    // Magnitude is built first and the sign applied after, so -12° 30' gives -12.5, not -11.5; a
    // deg of 0 always yields a non-negative value.
    val absDecDeg = (deg.absoluteValue * 3600 + min * 60 + sec) / 3600.0
    val decDeg = if (deg.sign >= 0) absDecDeg else -absDecDeg
    // This check is still needed because 180° with nonzero minutes or seconds passes the component
    // checks, e.g. 180° 30' is 180.5.
    require(decDeg in -180.0..180.0) { "Decimal degrees ($decDeg) are out of range [-180, 180]" }
    return decDeg
}

/**
 * Converts degrees, minutes, and optional seconds into a decimal degree representation.
 *
 * @param deg The degree component (-180..180)
 * @param min The minute component (0..59)
 * @param sec The optional second component (0..59), default: 0
 * @throws IllegalArgumentException if the converted value is out of range (-180..180)
 *
 * @return The decimal degree representation of the input coordinate.
 */
fun toLongitude(deg: Int, min: Int, sec: Int = 0): Double {
    return toDecimalDegree(deg, min, sec)
}

/**
 * Converts degrees, minutes, and optional seconds into a decimal degree representation.
 *
 * @param deg The degree component (-90..90)
 * @param min The minute component (0..59)
 * @param sec The optional second component (0..59), default: 0
 * @throws IllegalArgumentException if the converted value is out of range (-90..90)
 *
 * @return The decimal degree representation of the input coordinate.
 */
fun toLatitude(deg: Int, min: Int, sec: Int = 0): Double {
    return toDecimalDegree(deg, min, sec).also {
        require(it in -90.0..90.0) { "Decimal degrees ($it) are out of range [-90, 90]" }
    }
}

/**
 * Rounds to whole seconds before splitting, so the parts stay consistent; e.g. 12.9999999 becomes
 * 46800, which is 13° 0' 0".
 */
private fun Double.toAbsSeconds() = (this * 3600).absoluteValue.roundToInt()

/**
 * Extension function for Double to retrieve the degree component.
 *
 * @return The degree component.
 */
fun Double.degPart(): Int =
    (this.toAbsSeconds()/3600).let { if (sign > 0) it else -it }

/**
 * Extension function for Double to retrieve the minute component.
 *
 * @return The minute component.
 */
fun Double.minPart(): Int =
    (this.toAbsSeconds()/60/60).let {
        (this.toAbsSeconds()/60) - ((it * 60))
    }

/**
 * Extension function for Double to retrieve the second component.
 *
 * @return The second component.
 */
fun Double.secPart(): Int =
    (this.toAbsSeconds()/60).let {
        // For 12.5125 (45045 s) this gives 45045 - 750 * 60 = 45; minPart likewise gives 750 - 12
        // * 60 = 30.
        this.toAbsSeconds() - (it * 60)
    }
