package de.zalrarix.mpcore.gis.geo

import net.sf.geographiclib.Geodesic

/**
 * A reference ellipsoid given by its equatorial radius [a] in metres and its flattening [f].
 */
class Ellipsoid(val name: String, val a: Double, val f: Double) {
    val geodesic = Geodesic(a, f)

    /** Creates a coordinate on this ellipsoid; x is the longitude and y the latitude in degrees. */
    fun createGeoCoordinate(longitude: Double, latitude: Double) = GeoCoordinate(this, longitude, latitude)

    /** Creates bounds on this ellipsoid from the south-west corner and the extents in degrees. */
    fun createGeoBounds(west: Double, south: Double, width: Double, height: Double) =
        GeoBounds(this, west, south, width, height)
}
