/*
 * Implements the viewport's coordinate types: display and document points keep their values in a
 * mutable JTS Coordinate that transforms write into in place, while the normalized coordinates are
 * immutable data classes.
 */
package de.zalrarix.mpdocview.core.viewport.internal

import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentCoordinate
import de.zalrarix.mpdocview.core.viewport.NormalizedDisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.NormalizedDocumentCoordinate
import org.locationtech.jts.geom.Coordinate

/**
 * A point that the viewport's transforms write into through [coordinate]; x and y read it back.
 */
internal abstract class TransformableCoordinate(x: Double, y: Double) {
    val coordinate = Coordinate(x, y)
    val x: Double get() = coordinate.x
    val y: Double get() = coordinate.y

    /**
     * Only objects of the exact same class with equal current x and y are equal, so a display
     * point never equals a document point with the same numbers.
     */
    override fun equals(other: Any?): Boolean =
        other != null && other.javaClass == javaClass && (other as TransformableCoordinate).x == x && other.y == y

    override fun hashCode(): Int = 31 * x.hashCode() + y.hashCode()

    override fun toString(): String = "${javaClass.simpleName}($x, $y)"
}

internal class DisplayCoordinateImpl(x: Double, y: Double) : TransformableCoordinate(x, y), DisplayCoordinate

internal class DocumentCoordinateImpl(x: Double, y: Double) : TransformableCoordinate(x, y), DocumentCoordinate

internal data class NormalizedDisplayCoordinateImpl(override val x: Double, override val y: Double) : NormalizedDisplayCoordinate

internal data class NormalizedDocumentCoordinateImpl(override val x: Double, override val y: Double) : NormalizedDocumentCoordinate
