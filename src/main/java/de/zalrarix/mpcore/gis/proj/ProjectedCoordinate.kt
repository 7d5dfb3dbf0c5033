package de.zalrarix.mpcore.gis.proj

/**
 * A coordinate in a projected plane, [x] towards east and [y] towards north, in metres.
 */
data class ProjectedCoordinate(val x: Double, val y: Double)
