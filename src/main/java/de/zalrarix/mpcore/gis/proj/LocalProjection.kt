package de.zalrarix.mpcore.gis.proj

import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Azimuthal equidistant projection centred on [center] on the center's ellipsoid: the distance
 * and azimuth of the geodesic from the center are kept exactly, so distances measured in the
 * plane are metres on the ellipsoid near the center.
 */
class LocalProjection(val center: GeoCoordinate) {
    private val geodesic = center.ellipsoid.geodesic

    fun toProjectedCoordinate(coordinate: GeoCoordinate): ProjectedCoordinate {
        val inverse = geodesic.Inverse(center.y, center.x, coordinate.y, coordinate.x)
        val azimuth = Math.toRadians(inverse.azi1)
        return ProjectedCoordinate(inverse.s12 * sin(azimuth), inverse.s12 * cos(azimuth))
    }

    fun toGeoCoordinate(coordinate: ProjectedCoordinate): GeoCoordinate =
        toGeoCoordinate(coordinate.x, coordinate.y)

    fun toGeoCoordinate(x: Double, y: Double): GeoCoordinate {
        val direct = geodesic.Direct(center.y, center.x, Math.toDegrees(atan2(x, y)), hypot(x, y))
        return center.ellipsoid.createGeoCoordinate(direct.lon2, direct.lat2)
    }
}
