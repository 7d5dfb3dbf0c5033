package de.zalrarix.mpcore.gis

import de.zalrarix.mpcore.gis.proj.ProjectedCoordinate
import kotlin.math.cos
import kotlin.math.sin

/**
 * Navigation in a projected plane whose y axis points north.
 */
class Navigator {
    /**
     * Returns the point at [distance] (in the plane's units, metres) from [start] in the direction
     * [azimuthDeg], counted clockwise from north in degrees.
     */
    fun pointAt(start: ProjectedCoordinate, azimuthDeg: Double, distance: Double): ProjectedCoordinate {
        val azimuth = Math.toRadians(azimuthDeg)
        return ProjectedCoordinate(start.x + distance * sin(azimuth), start.y + distance * cos(azimuth))
    }
}
