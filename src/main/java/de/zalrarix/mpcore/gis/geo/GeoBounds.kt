package de.zalrarix.mpcore.gis.geo

/**
 * Geographic bounds given by the south-west corner and the extents in degrees.
 */
data class GeoBounds(
    val ellipsoid: Ellipsoid,
    val westBoundLongitude: Double,
    val southBoundLatitude: Double,
    val width: Double,
    val height: Double,
) {
    val eastBoundLongitude: Double get() = westBoundLongitude + width
    val northBoundLatitude: Double get() = southBoundLatitude + height
}
