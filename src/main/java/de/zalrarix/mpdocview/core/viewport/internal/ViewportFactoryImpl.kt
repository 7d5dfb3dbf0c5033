/*
 * Builds the viewport types for callers outside this package by passing each set of arguments
 * straight to the matching internal implementation constructor, so callers see only the
 * interfaces; VPF holds one shared instance.
 */
package de.zalrarix.mpdocview.core.viewport.internal

import de.zalrarix.mpdocview.core.viewport.DisplayBounds
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentBounds
import de.zalrarix.mpdocview.core.viewport.DocumentCoordinate
import de.zalrarix.mpdocview.core.viewport.NormalizedDisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.NormalizedDocumentCoordinate
import de.zalrarix.mpdocview.core.viewport.Viewport
import de.zalrarix.mpdocview.core.viewport.ViewportFactory

internal class ViewportFactoryImpl : ViewportFactory {

    override fun createDisplayCoordinate(x: Double, y: Double): DisplayCoordinate = DisplayCoordinateImpl(x, y)
    override fun createNormalizedDisplayCoordinate(x: Double, y: Double): NormalizedDisplayCoordinate =
        NormalizedDisplayCoordinateImpl(x, y)

    override fun createDocumentCoordinate(x: Double, y: Double): DocumentCoordinate = DocumentCoordinateImpl(x, y)
    override fun createNormalizedDocumentCoordinate(x: Double, y: Double): NormalizedDocumentCoordinate =
        NormalizedDocumentCoordinateImpl(x, y)

    /**
     * Bounds arguments come x range first (minX, maxX, then minY, maxY), not as two corner points;
     * the same order gives the unit square DisplayBoundsImpl(0.0, 1.0, 0.0, 1.0) used as a default
     * in DefiningViewportState.
     */
    override fun createDisplayBounds(minX: Double, maxX: Double, minY: Double, maxY: Double): DisplayBounds =
        DisplayBoundsImpl(minX, maxX, minY, maxY)

    override fun createDocumentBounds(minX: Double, maxX: Double, minY: Double, maxY: Double): DocumentBounds =
        DocumentBoundsImpl(minX, maxX, minY, maxY)

    /**
     * The no-argument form takes whatever defaults ViewportImpl's constructor declares.
     */
    override fun createViewport(): Viewport = ViewportImpl()
    override fun createViewport(displayBounds: DisplayBounds, documentBounds: DocumentBounds): Viewport =
        ViewportImpl(displayBounds, documentBounds)

}
