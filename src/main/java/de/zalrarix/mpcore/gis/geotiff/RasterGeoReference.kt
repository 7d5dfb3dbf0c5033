package de.zalrarix.mpcore.gis.geotiff

/**
 * Places a north-up raster in the coordinate system [epsgCode]: the upper-left pixel lies at
 * ([originX], [originY]) as given by [location], and each pixel steps [resolutionX] to the right
 * and [resolutionY] downwards (negative when rows run from north to south).
 */
data class RasterGeoReference(
    val location: OriginLocation,
    val resolutionX: Double,
    val resolutionY: Double,
    val originX: Double,
    val originY: Double,
    val epsgCode: Int,
)
