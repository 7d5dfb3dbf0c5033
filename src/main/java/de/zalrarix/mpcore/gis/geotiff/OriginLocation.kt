package de.zalrarix.mpcore.gis.geotiff

/**
 * Where the origin of a raster lies: at the outer corner of the upper-left pixel (GeoTIFF
 * PixelIsArea) or at its center (PixelIsPoint).
 */
enum class OriginLocation { OUTER, CENTER }
