@file:JvmName("ViewportImplKt")

package de.zalrarix.mpdocview.core.viewport.internal

import de.zalrarix.kts.geom.util.AffineTransformation
import de.zalrarix.mpdocview.core.viewport.NormalizedDisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.NormalizedDocumentCoordinate
import kotlin.math.PI

/**
 * For example, 90 degrees gives PI/2 radians.
 */
private fun toRadians(degrees: Double) = degrees * PI / 180

/**
 * dx and dy are chosen so that scaling documentRefPoint and then translating it lands on
 * displayRefPoint. For example, scaling 2, document point (10,5) and display point (100,50) give
 * dx 80 and dy 40. The rotation pivots on displayRefPoint, so that point stays fixed.
 */
internal fun documentToDisplayTransform(definingViewportState: DefiningViewportState): AffineTransformation {
    val dx = definingViewportState.displayRefPoint.x - definingViewportState.documentScaling * definingViewportState.documentRefPoint.x
    val dy = definingViewportState.displayRefPoint.y - definingViewportState.documentScaling * definingViewportState.documentRefPoint.y
    val scaleTrafo = AffineTransformation.scaleInstance(definingViewportState.documentScaling, definingViewportState.documentScaling)
    val translateTrafo = AffineTransformation.translationInstance(dx, dy)
    val rotateTrafo = AffineTransformation.rotationInstance(
        toRadians(definingViewportState.documentRotation),
        definingViewportState.displayRefPoint.x,
        definingViewportState.displayRefPoint.y)

    return scaleTrafo.compose(translateTrafo).compose(rotateTrafo)
}

/**
 * This is the center of the bounds, shared by all viewports.
 */
internal val _normalizedDisplayCenter: NormalizedDisplayCoordinate = NormalizedDisplayCoordinateImpl(0.5, 0.5)

internal val _normalizedDocumentCenter: NormalizedDocumentCoordinate = NormalizedDocumentCoordinateImpl(0.5, 0.5)
