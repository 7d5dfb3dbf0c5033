/*
 * Builds an affine map that sends two source points to two destination points, using only per-axis
 * scale and offset.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation

class TranslateScaleTransformationBuilder(
    src0: Coordinate,
    src1: Coordinate,
    dest0: Coordinate,
    dest1: Coordinate
) {
    val transformation: AffineTransformation
    init {
        val p1x = src0.x
        val p1y = src0.y
        val p2x = src1.x
        val p2y = src1.y
        val q1x = dest0.x
        val q1y = dest0.y
        val q2x = dest1.x
        val q2y = dest1.y

        // If both source points share an x or y, these doubles become infinite or NaN.
        val mx = (q2x - q1x) / (p2x - p1x)
        val my = (q2y - q1y) / (p2y - p1y)
        // Example: source x 0 to 10 and destination x 5 to 25 give mx 2 and nx 5, so x maps to
        // 2x+5.
        val nx = q1x - p1x * mx
        val ny = q1y - p1y * my


        // Scale and translation only, no rotation or shear.
        transformation = AffineTransformation(mx, 0.0, nx, 0.0, my, ny)

    }
}
