package de.zalrarix.mpcore.gis.geo

/**
 * Collects coordinates and returns the smallest bounds that contain them all.
 */
class GeoBoundsBuilder {
    private val coordinates = mutableListOf<GeoCoordinate>()

    fun addCoordinate(coordinate: GeoCoordinate) {
        coordinates.add(coordinate)
    }

    fun toGeoBounds(): GeoBounds {
        val west = coordinates.minOf { it.x }
        val south = coordinates.minOf { it.y }
        return coordinates.first().ellipsoid.createGeoBounds(
            west, south, coordinates.maxOf { it.x } - west, coordinates.maxOf { it.y } - south)
    }
}
