/*
 * Each call builds a new WGS84 ellipsoid or an empty bounds builder.
 */
package de.zalrarix.mpcore.gis.geo

class EllipsoidFactory {
    fun createWGS84() = Ellipsoid("WGS84", 6378137.0, 1.0 / 298.257223563)

    fun createGeoBoundsBuilder() = GeoBoundsBuilder()
}
