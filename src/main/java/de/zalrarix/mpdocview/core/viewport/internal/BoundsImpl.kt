/*
 * Holds only the four extremes of a rectangle in display or document coordinates; width, height
 * and the minimum corner are computed from them on each read, so they always match the extremes,
 * and equality and copies involve the extremes alone.
 */
package de.zalrarix.mpdocview.core.viewport.internal

import de.zalrarix.mpdocview.core.viewport.DisplayBounds
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentBounds
import de.zalrarix.mpdocview.core.viewport.DocumentCoordinate

internal data class DisplayBoundsImpl(
    override val minX: Double,
    override val maxX: Double,
    override val minY: Double,
    override val maxY: Double
) : DisplayBounds {
    override val width: Double get() = maxX - minX
    override val height: Double get() = maxY - minY
    /**
     * A new point on every read; writing into it leaves these bounds unchanged.
     */
    override val minXY: DisplayCoordinate get() = DisplayCoordinateImpl(minX, minY)
}

internal data class DocumentBoundsImpl(
    override val minX: Double,
    override val maxX: Double,
    override val minY: Double,
    override val maxY: Double
) : DocumentBounds {
    override val width: Double get() = maxX - minX
    override val height: Double get() = maxY - minY
    override val minXY: DocumentCoordinate get() = DocumentCoordinateImpl(minX, minY)
}
