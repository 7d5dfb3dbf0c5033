package de.zalrarix.mpdocview.core.viewport

/** The bounds (minX/minY, maxX/maxY) of the display, in display coordinates. */
interface DisplayBounds {
    val minX: Double
    val maxX: Double
    val minY: Double
    val maxY: Double
    val width: Double
    val height: Double

    /** The minimum corner of the bounds. */
    val minXY: DisplayCoordinate
}
