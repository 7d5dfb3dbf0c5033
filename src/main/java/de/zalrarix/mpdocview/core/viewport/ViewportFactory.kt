package de.zalrarix.mpdocview.core.viewport

/**
 * Factory interface for creating the various kinds of instances used for working with viewports.
 * (VPF ~ Viewport Factory)
 */
interface ViewportFactory {
    /**
     * Each coordinate kind has its own type, so absolute and normalized values cannot be mixed by
     * accident.
     */
    fun createDisplayCoordinate(x: Double, y: Double): DisplayCoordinate

    fun createNormalizedDisplayCoordinate(x: Double, y: Double): NormalizedDisplayCoordinate

    fun createDocumentCoordinate(x: Double, y: Double): DocumentCoordinate

    fun createNormalizedDocumentCoordinate(x: Double, y: Double): NormalizedDocumentCoordinate

    /**
     * The argument order is minX, maxX, minY, maxY. It is not the min-corner/max-corner order that
     * the bounds documentation lists, so callers must not swap maxX and minY.
     */
    fun createDisplayBounds(minX: Double, maxX: Double, minY: Double, maxY: Double): DisplayBounds

    fun createDocumentBounds(minX: Double, maxX: Double, minY: Double, maxY: Double): DocumentBounds

    /** Creates a viewport with default state. */
    fun createViewport(): Viewport

    /**
     * Creates a viewport for the given display bounds and document bounds.
     */
    fun createViewport(displayBounds: DisplayBounds, documentBounds: DocumentBounds): Viewport
}
