package de.zalrarix.mpdocview.core.viewport.internal

import de.zalrarix.mpdocview.core.viewport.DisplayBounds
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentBounds
import de.zalrarix.mpdocview.core.viewport.DocumentCoordinate

/**
 * All the properties defining a viewport by specifying its documentBounds and displayBounds and any
 * transformations applied.
 *
 * @param displayBounds the absolute bounds (minX/minY, maxX/maxY) of the window into which the document is displayed.
 * @param documentBounds the absolute bounds (minX/minY, maxX/maxY) of the document.
 * @param documentRotation the rotation to be applied to the document.
 * @param documentScaling the factor the document is scaled by (^= zoom).
 * @param displayRefPoint the reference point in display space, by default the minimum corner of the display bounds.
 * @param documentRefPoint the reference point in document space, by default the minimum corner of the document bounds.
 */
internal data class DefiningViewportState(
    val displayBounds: DisplayBounds = DisplayBoundsImpl(0.0,1.0, 0.0,1.0),
    val documentBounds: DocumentBounds = DocumentBoundsImpl(0.0, 1.0, 0.0, 1.0),
    val documentRotation: Double = 0.0,
    val documentScaling: Double = 1.0,
    val displayRefPoint: DisplayCoordinate = displayBounds.minXY,
    val documentRefPoint: DocumentCoordinate = documentBounds.minXY,
)
