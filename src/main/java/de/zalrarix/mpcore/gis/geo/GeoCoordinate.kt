package de.zalrarix.mpcore.gis.geo

/**
 * A geographic coordinate on [ellipsoid]: [x] is the longitude and [y] the latitude in degrees.
 */
data class GeoCoordinate(val ellipsoid: Ellipsoid, val x: Double, val y: Double)
