/*
 * Models an immutable mapping between document space and display space. The mapping is defined by
 * the two bounds, a rotation in degrees, a uniform scale, and a pair of reference points: the
 * document reference point is always placed on the display reference point. Each ViewportImpl
 * holds one DefiningViewportState and builds the affine document-to-display transform from it
 * once, at construction, in DerivedViewportState. Every with* method copies the defining state
 * into a new instance, so callers chain calls and must keep the returned viewport. Conversions run
 * points through the stored transforms, and normalized coordinates are fractions of the respective
 * bounds.
 */
package de.zalrarix.mpdocview.core.viewport.internal

import de.zalrarix.kts.geom.util.AffineTransformation
import de.zalrarix.mpdocview.core.viewport.DisplayBounds
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentBounds
import de.zalrarix.mpdocview.core.viewport.DocumentCoordinate
import de.zalrarix.mpdocview.core.viewport.NormalizedDisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.NormalizedDocumentCoordinate
import de.zalrarix.mpdocview.core.viewport.Viewport
import kotlin.math.PI
import kotlin.math.min

/**
 * The primary constructor is private, so a state enters only through the secondary constructors or
 * through a with* copy of an existing viewport.
 */
internal class ViewportImpl private constructor(private val definingViewportState: DefiningViewportState) : Viewport {

    constructor() : this(DefiningViewportState())

    /**
     * Starts without rotation at scale 1, with both minimum corners as reference points. For
     * example, a document min corner of (0,0) on a display min corner of (10,20) maps the document
     * point (5,5) to (15,25).
     */
    constructor(displayBounds: DisplayBounds, documentBounds: DocumentBounds) : this(
        DefiningViewportState(
            displayBounds = displayBounds,
            documentBounds = documentBounds,
            documentRotation = 0.0,
            documentScaling = 1.0,
            displayRefPoint = displayBounds.minXY,
            documentRefPoint = documentBounds.minXY,
        )
    )

    override val normalizedDisplayCenter: NormalizedDisplayCoordinate
        get() = _normalizedDisplayCenter

    override val normalizedDocumentCenter: NormalizedDocumentCoordinate
        get() = _normalizedDocumentCenter

    override val displayBounds: DisplayBounds
        get() = definingViewportState.displayBounds

    override val documentBounds: DocumentBounds
        get() = definingViewportState.documentBounds

    override val documentRotation: Double
        get() = definingViewportState.documentRotation

    override val documentScaling: Double
        get() = definingViewportState.documentScaling

    override val displayRefPoint: DisplayCoordinate
        get() = definingViewportState.displayRefPoint

    override val documentRefPoint: DocumentCoordinate
        get() = definingViewportState.documentRefPoint

    /**
     * Maps all four document corners rather than two, because under rotation any corner can become
     * the extreme in x or y. The result is the axis-aligned display box around the rotated
     * document.
     */
    override val documentBoundsEnvelope: DisplayBounds
        get() {
            val ul = toDisplayCoordinate(DocumentCoordinateImpl(documentBounds.minX, documentBounds.minY))
            val ll = toDisplayCoordinate(DocumentCoordinateImpl(documentBounds.minX, documentBounds.maxY))
            val lr = toDisplayCoordinate(DocumentCoordinateImpl(documentBounds.maxX, documentBounds.maxY))
            val ur = toDisplayCoordinate(DocumentCoordinateImpl(documentBounds.maxX, documentBounds.minY))
            val minX = minOf(ll.x, ul.x, ur.x, lr.x)
            val maxX = maxOf(ll.x, ul.x, ur.x, lr.x)
            val minY = minOf(ll.y, ul.y, ur.y, lr.y)
            val maxY = maxOf(ll.y, ul.y, ur.y, lr.y)

            return DisplayBoundsImpl(minX, maxX, minY, maxY)
        }

    /**
     * Takes the smaller ratio so the whole document fits on both axes. For a display of 800x600
     * and a document of 400x400, scaleX is 2 and scaleY is 1.5, giving 1.5. A zero document width
     * or height makes the Double division yield infinity or NaN.
     */
    override val fitScale: Double
        get() {
            val scaleX = displayBounds.width / documentBounds.width
            val scaleY = displayBounds.height / documentBounds.height
            return min(scaleX, scaleY)
        }

    /**
     * Computed once per instance. This is sound only because the defining state is never replaced
     * after construction.
     */
    private val derivedViewportState: DerivedViewportState =
        DerivedViewportState(documentToDisplayTransform(definingViewportState))

    override val documentToDisplayTransformMatrixEntries: DoubleArray
        get() = derivedViewportState.documentToDisplayTransform.matrixEntries

    override val displayToDocumentTransformMatrixEntries: DoubleArray
        get() = derivedViewportState.displayToDocumentTransform.matrixEntries

    /**
     * Returns this only when copy hands back the very same state object; otherwise a new viewport
     * is built with freshly derived transforms.
     */
    override fun withBounds(displayBounds: DisplayBounds, documentBounds: DocumentBounds): Viewport {
        val newDefiningViewportState = definingViewportState.copy(
            displayBounds = displayBounds,
            documentBounds = documentBounds,
        )
        return if (newDefiningViewportState === definingViewportState) this else ViewportImpl(newDefiningViewportState)
    }

    /**
     * Replaces all four transform inputs at once. Other callers in this class pass single named
     * arguments, relying on defaults declared on Viewport.
     */
    override fun withTransforms(
        documentRotation: Double,
        documentScaling: Double,
        displayRefPoint: DisplayCoordinate,
        documentRefPoint: DocumentCoordinate
    ): Viewport {
        val newDefiningViewportState = definingViewportState.copy(
            documentRotation = documentRotation,
            documentScaling = documentScaling,
            displayRefPoint = displayRefPoint,
            documentRefPoint = documentRefPoint,
        )
        return if (newDefiningViewportState === definingViewportState) this else ViewportImpl(newDefiningViewportState)
    }

    /**
     * A null argument keeps that reference point as it is. The two points are set independently,
     * so this moves the document on the display rather than keeping the current view.
     */
    override fun withNormalizedRefPoints(
        normalizedDisplayRefPoint: NormalizedDisplayCoordinate?,
        normalizedDocumentRefPoint: NormalizedDocumentCoordinate?
    ): Viewport {
        var newDefiningViewportState = definingViewportState
        if (normalizedDisplayRefPoint != null) {
            newDefiningViewportState = newDefiningViewportState.copy(
                displayRefPoint = displayCoordinateFor(normalizedDisplayRefPoint)
            )
        }
        if (normalizedDocumentRefPoint != null) {
            newDefiningViewportState = newDefiningViewportState.copy(
                documentRefPoint = documentCoordinateFor(normalizedDocumentRefPoint)
            )
        }
        return if (newDefiningViewportState === definingViewportState) this else ViewportImpl(newDefiningViewportState)
    }

    /**
     * The new document reference point is the current image of displayRefPoint, so the pair
     * already coincides under the present transform. The view is unchanged, and only the point
     * that later rotation and scaling pivot around moves.
     */
    override fun withBothRefPoints(displayRefPoint: DisplayCoordinate): Viewport {
        val newDocumentRefPoint = toDocumentCoordinate(displayRefPoint)
        return if (this.displayRefPoint === displayRefPoint && this.documentRefPoint === newDocumentRefPoint) this else
            ViewportImpl(
                definingViewportState.copy(
                    displayRefPoint = displayRefPoint,
                    documentRefPoint = newDocumentRefPoint
                )
            )
    }

    override fun withBothRefPoints(documentRefPoint: DocumentCoordinate): Viewport {
        val newDisplayRefPoint = toDisplayCoordinate(documentRefPoint)
        return if (this.displayRefPoint === newDisplayRefPoint && this.documentRefPoint === documentRefPoint) this else
            ViewportImpl(
                definingViewportState.copy(
                    displayRefPoint = newDisplayRefPoint,
                    documentRefPoint = documentRefPoint
                )
            )
    }

    override fun withBothRefPoints(normalizedDisplayRefPoint: NormalizedDisplayCoordinate): Viewport =
        withBothRefPoints(displayRefPoint = this.displayCoordinateFor(normalizedDisplayRefPoint))

    override fun withBothRefPoints(normalizedDocumentRefPoint: NormalizedDocumentCoordinate): Viewport =
        withBothRefPoints(documentRefPoint = this.documentCoordinateFor(normalizedDocumentRefPoint))

    /**
     * First re-anchors both reference points at the pivot without changing the view, then changes
     * the rotation. Because rotation happens about the display reference point, the document point
     * under the pivot stays put.
     */
    override fun withDocumentRotation(
        documentRotation: Double,
        pivot: DisplayCoordinate
    ): Viewport = withBothRefPoints(pivot).withTransforms(documentRotation = documentRotation)

    /**
     * Uses the same re-anchoring as rotation, and the resulting offset keeps the pivot fixed: at
     * the pivot, displayRefPoint minus scale times documentRefPoint plus scale times
     * documentRefPoint gives back displayRefPoint.
     */
    override fun withDocumentScaling(
        documentScaling: Double,
        pivot: DisplayCoordinate
    ): Viewport = withBothRefPoints(pivot).withTransforms(documentScaling = documentScaling)

    /**
     * Pins the document center onto the display center and applies fitScale, while the current
     * rotation is carried over unchanged.
     */
    override fun withFitCenteredInsideDisplayBounds(): Viewport {
        val displayCenterCoordinate = displayCoordinateFor(normalizedDisplayCenter)
        val documentCenterCoordinate = documentCoordinateFor(normalizedDocumentCenter)
        val fitScaling = fitScale
        return withTransforms(
            documentScaling = fitScaling,
            displayRefPoint = displayCenterCoordinate,
            documentRefPoint = documentCenterCoordinate
        )
    }

    /**
     * Equality and hashing use only the defining state, since the derived transforms follow from
     * it.
     */
    override fun hashCode(): Int = definingViewportState.hashCode()

    override fun equals(other: Any?): Boolean =
        other is ViewportImpl && definingViewportState == other.definingViewportState

    /**
     * The argument must be a DisplayCoordinateImpl, because the cast fails for any other
     * implementation. The transform writes its result into the coordinate of a fresh object.
     */
    override fun toDocumentCoordinate(displayCoordinate: DisplayCoordinate): DocumentCoordinate {
        val documentCoordinate = DocumentCoordinateImpl(0.0, 0.0)
        derivedViewportState.displayToDocumentTransform.transform(
            (displayCoordinate as DisplayCoordinateImpl).coordinate,
            documentCoordinate.coordinate
        )
        return documentCoordinate
    }

    override fun toDisplayCoordinate(documentCoordinate: DocumentCoordinate): DisplayCoordinate {
        val displayCoordinate = DisplayCoordinateImpl(0.0, 0.0)
        derivedViewportState.documentToDisplayTransform.transform(
            (documentCoordinate as DocumentCoordinateImpl).coordinate,
            displayCoordinate.coordinate
        )
        return displayCoordinate
    }

    /**
     * Linear interpolation across the display bounds. With minX 100, width 800 and a normalized x
     * of 0.5, the result x is 500; values outside 0..1 land outside the bounds.
     */
    override fun displayCoordinateFor(normalizedDisplayCoordinate: NormalizedDisplayCoordinate): DisplayCoordinate =
        DisplayCoordinateImpl(
            x = definingViewportState.displayBounds.minX + normalizedDisplayCoordinate.x * definingViewportState.displayBounds.width,
            y = definingViewportState.displayBounds.minY + normalizedDisplayCoordinate.y * definingViewportState.displayBounds.height
        )

    /**
     * Same interpolation over the document bounds, so (0,0) is the document min corner and (1,1)
     * the max corner.
     */
    override fun documentCoordinateFor(normalizedDocumentCoordinate: NormalizedDocumentCoordinate): DocumentCoordinate =
        DocumentCoordinateImpl(
            x = definingViewportState.documentBounds.minX + normalizedDocumentCoordinate.x * definingViewportState.documentBounds.width,
            y = definingViewportState.documentBounds.minY + normalizedDocumentCoordinate.y * definingViewportState.documentBounds.height,
        )

}

private fun toRadians(degrees: Double) = degrees * PI / 180

/**
 * The offset places the scaled document reference point on the display reference point. For
 * example, with scale 2, document reference (10,5) and display reference (100,50), dx is 80 and dy
 * is 40, so (10,5) goes to (20,10) and then to (100,50).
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

    // Applies the scale, then the translation, then the rotation about the display reference
    // point. Rotating last about that point leaves the reference pair fixed for any rotation
    // angle.
    return scaleTrafo.compose(translateTrafo).compose(rotateTrafo)
}

/**
 * Shared center constants that every instance returns from normalizedDisplayCenter and
 * normalizedDocumentCenter.
 */
internal val _normalizedDisplayCenter: NormalizedDisplayCoordinate = NormalizedDisplayCoordinateImpl(0.5, 0.5)

internal val _normalizedDocumentCenter: NormalizedDocumentCoordinate = NormalizedDocumentCoordinateImpl(0.5, 0.5)
