package de.zalrarix.mpdocview.core.viewport

/**
 * The viewport defines the relation (transform) between document coordinates and display coordinates.
 *
 * The viewport is defined by the Display Bounds and the Document Bounds, each given as minimum and
 * maximum x/y values, together with a document rotation, a document scaling and a pair of reference points.
 * Points can also be expressed as normalized coordinates where 0 represents the minimum
 * and 1 the maximum of the value range of each coordinate direction (x/y).
 *
 * Rotation and scaling are considered to be applied to the document.
 */
interface Viewport {

    /**
     * The center of this viewport in normalized display coordinates.
     */
    val normalizedDisplayCenter: NormalizedDisplayCoordinate

    /**
     * The center of this viewport in normalized document coordinates.
     */
    val normalizedDocumentCenter: NormalizedDocumentCoordinate

    /** The absolute bounds (minX/minY, maxX/maxY) of the window into which the document is displayed. */
    val displayBounds: DisplayBounds

    /**
     * The absolute bounds (minX/minY, maxX/maxY) of the document.
     */
    val documentBounds: DocumentBounds

    /**
     * The rotation angle to be applied to the document.
     */
    val documentRotation: Double


    /**
     * The document scaling factor which governs the size in which the document is displayed.
     * Also known as the "Zoom factor" in viewer application contexts.
     */
    val documentScaling: Double

    /**
     * The display coordinates of the reference point, i.e. the point in display space that is aligned with
     * [documentRefPoint].
     */
    val displayRefPoint: DisplayCoordinate

    /**
     * The document coordinates of the reference point, i.e. the point in document space that is aligned with
     * [displayRefPoint].
     */
    val documentRefPoint: DocumentCoordinate

    /** The envelope of the document bounds in display space. */
    val documentBoundsEnvelope: DisplayBounds

    /** The scaling factor at which the document fits the display bounds. */
    val fitScale: Double

    /** The matrix entries of the document to display transform. */
    val documentToDisplayTransformMatrixEntries: DoubleArray

    /** The matrix entries of the display to document transform. */
    val displayToDocumentTransformMatrixEntries: DoubleArray


    /**
     * Creates an updated copy of this viewport with the given display bounds and document bounds.
     */
    fun withBounds(displayBounds: DisplayBounds = this.displayBounds,
                   documentBounds: DocumentBounds = this.documentBounds): Viewport

    /**
     * Each omitted argument keeps this viewport's current value. Both reference points are taken
     * as given here; neither is derived from the other, unlike withBothRefPoints.
     */
    fun withTransforms(documentRotation: Double = this.documentRotation,
                       documentScaling: Double = this.documentScaling,
                       displayRefPoint: DisplayCoordinate = this.displayRefPoint,
                       documentRefPoint: DocumentCoordinate = this.documentRefPoint): Viewport

    /**
     * Returns a new viewport based on this viewport's state with the reference points set
     * from the given [normalizedDisplayRefPoint] and [normalizedDocumentRefPoint].
     * (Reference points are display and document coordinates that will be aligned when the scaling factor changes,
     * such that those points define a point that remains in display space while other
     * document/viewport content is scaled/rotated around it).
     */
    fun withNormalizedRefPoints(normalizedDisplayRefPoint: NormalizedDisplayCoordinate? = null,
                                normalizedDocumentRefPoint: NormalizedDocumentCoordinate? = null,
    ): Viewport

    /**
     * Returns a copy of this viewport with the display reference point set to the given [displayRefPoint]
     * and the document reference point set accordingly.
     */
    fun withBothRefPoints(displayRefPoint: DisplayCoordinate): Viewport

    /**
     * Returns a copy of this viewport with the document reference point set to the given [documentRefPoint]
     * and the display reference point set accordingly.
     */
    fun withBothRefPoints(documentRefPoint: DocumentCoordinate): Viewport

    /**
     * Returns a new viewport based on this viewport's state with the display reference point set
     * to the given [normalizedDisplayRefPoint] (and thus the document reference point
     * accordingly).
     */
    fun withBothRefPoints(normalizedDisplayRefPoint: NormalizedDisplayCoordinate): Viewport

    /**
     * Returns a new viewport based on this viewport's state with the document reference point set
     * to the given [normalizedDocumentRefPoint] (and thus the display reference point
     * accordingly).
     */
    fun withBothRefPoints(normalizedDocumentRefPoint: NormalizedDocumentCoordinate): Viewport

    /**
     * The pivot is in display coordinates, not document coordinates. Returns a new viewport,
     * consistent with the other with* methods.
     */
    fun withDocumentRotation(documentRotation: Double, pivot: DisplayCoordinate): Viewport

    /**
     * Like withDocumentRotation, the pivot is a display-space point. The argument is the new
     * scaling factor, the same kind of value as documentScaling, fitScale and the documentScaling
     * argument of withTransforms.
     */
    fun withDocumentScaling(documentScaling: Double, pivot: DisplayCoordinate): Viewport

    /**
     * Maps a point from display space into document space. This is the reverse direction of
     * toDisplayCoordinate.
     */
    fun toDocumentCoordinate(displayCoordinate: DisplayCoordinate): DocumentCoordinate

    fun toDisplayCoordinate(documentCoordinate: DocumentCoordinate): DisplayCoordinate

    /**
     * Resolves against displayBounds, where 0 is the minimum and 1 the maximum. For example, with
     * bounds 0..800, a normalized x of 0.5 gives 400, and 1.25 gives 1000.
     */
    fun displayCoordinateFor(normalizedDisplayCoordinate: NormalizedDisplayCoordinate): DisplayCoordinate

    /**
     * Resolves against documentBounds in the same way as displayCoordinateFor does against
     * displayBounds.
     */
    fun documentCoordinateFor(normalizedDocumentCoordinate: NormalizedDocumentCoordinate): DocumentCoordinate

    /**
     * fitScale only reports a factor. This method returns a whole new viewport instead.
     */
    fun withFitCenteredInsideDisplayBounds(): Viewport

    /**
     * Viewports are meant to be compared by value, so implementations must override hashCode and
     * equals together.
     */
    override fun hashCode(): Int

    override fun equals(other: Any?): Boolean

}
