/*
 * Holds the view state shared by concrete documents: the current Viewport, the Compose matrix
 * derived from it, and the last display and document sizes. Every change goes through
 * updateViewport, which replaces the viewport, rebuilds the matrix and, unless silent, bumps a
 * counter that observers of redrawRequestState react to. The size setters rebuild the viewport's
 * bounds, and the zoom and reference-point calls derive a new viewport from the current one. While
 * auto-fit is on, each size change re-fits the document into the display.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Matrix
import de.zalrarix.mpdocview.core.viewport.DisplayBounds
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentBounds
import de.zalrarix.mpdocview.core.viewport.VPF
import de.zalrarix.mpdocview.core.viewport.Viewport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.lighthousegames.logging.logging
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

abstract class AbstractDocument : Document {
    /**
     * Only changes of this counter matter; StateFlow skips a value equal to the current one, so
     * incrementing makes every non-silent update emit.
     */
    protected val _redrawRequestState: MutableStateFlow<Long> = MutableStateFlow(0)
    override val redrawRequestState: StateFlow<Long> = _redrawRequestState.asStateFlow()

    /**
     * Document-to-display matrix, kept in step with the viewport by updateViewport; subclasses
     * apply it when drawing.
     */
    protected var transform = Matrix()

    protected var currentDisplaySize = Size.Unspecified
    protected var currentDocumentSize = Size.Unspecified

    private var _viewport: Viewport = VPF.createViewport()
    override val viewport get() = _viewport


    /**
     * Runs after either size changes; null means auto-fit is off, otherwise it holds
     * autoFitInView.
     */
    protected var onBoundsChange: ((Document) -> Unit)? = null

    /**
     * Stores the viewport, rebuilds the matrix from its six affine entries and, unless silent,
     * requests a redraw.
     */
    protected fun updateViewport(viewport: Viewport, silent: Boolean = false) {
        _viewport = viewport
        transform = viewport.documentToDisplayTransformMatrixEntries.toMatrix()
        if (!silent) {
            _redrawRequestState.update { it + 1 }
        }
    }

    protected fun displayBounds(): DisplayBounds = VPF.createDisplayBounds(
        0.0, currentDisplaySize.width.toDouble(),
        0.0, currentDisplaySize.height.toDouble()
    )
    protected fun documentBounds(): DocumentBounds = VPF.createDocumentBounds(
        0.0, currentDocumentSize.width.toDouble(),
        0.0, currentDocumentSize.height.toDouble()
    )

    override val isScalable: Boolean = true
    override val isMovable: Boolean = true
    override val isRotatable: Boolean = true

    override val minScale: Double = 1.0
    override val maxScale: Double = 5.0

    override fun setDisplaySize(size: Size) {
        // An equal size is ignored, so repeated layout passes neither rebuild the bounds nor
        // re-fit.
        if (size != currentDisplaySize) {
            currentDisplaySize = size
            // Silent; if auto-fit is on, the refit that follows is silent too.
            updateViewport(viewport.withBounds(displayBounds = displayBounds()), silent = true)
            onBoundsChange?.invoke(this)
            log.debug { "### setDisplaySize ###" }
        }
    }

    override fun setDocumentSize(size: Size) {
        if (size != currentDocumentSize) {
            currentDocumentSize = size
            updateViewport(viewport.withBounds(documentBounds = documentBounds()), silent = true)
            onBoundsChange?.invoke(this)
            log.debug { "### setDocumentSize ###" }
        }
    }

    override fun fitInView(silent: Boolean) {
        updateViewport(viewport.withFitCenteredInsideDisplayBounds(), silent)
    }

    /**
     * Fits once with a redraw, then fits silently after each later size change.
     */
    override fun enableAutoFit() {
        fitInView(silent = false)
        onBoundsChange = ::autoFitInView
    }

    override fun disableAutoFit() {
        onBoundsChange = null
    }

    override fun setDisplayRefPoint(displayRefPoint: DisplayCoordinate) {
        // Moving the view by hand turns auto-fit off, so the next resize does not snap it back.
        disableAutoFit()
        updateViewport(viewport.withTransforms(displayRefPoint = displayRefPoint), silent = false)
    }

    /**
     * Unlike setDisplayRefPoint, this leaves auto-fit as it is.
     */
    override fun setBothRefPoints(displayRefPoint: DisplayCoordinate) {
        updateViewport(viewport.withBothRefPoints(displayRefPoint))
    }

    override fun zoomIn(pivot: DisplayCoordinate?) {
        disableAutoFit()
        // Each step scales by sqrt(2), capped at fitScale * maxScale; fitScale 0.5 gives a cap of
        // 2.5, so scaling 2.0 becomes min(2.83, 2.5) = 2.5.
        val maxDocumentScaling = viewport.fitScale * maxScale
        val newDocumentScaling = viewport.documentScaling * SQRT_TWO
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(min(newDocumentScaling, maxDocumentScaling), newPivot))
    }

    override fun zoomOut(pivot: DisplayCoordinate?) {
        disableAutoFit()
        val minDocumentScaling = viewport.fitScale * minScale
        // Divides by sqrt(2), but never below fitScale * minScale.
        val newDocumentScaling = viewport.documentScaling * ONE_OVER_SQRT_TWO
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(max(newDocumentScaling, minDocumentScaling), newPivot))
    }

    override fun zoomInMaxScale(pivot: DisplayCoordinate?) {
        disableAutoFit()
        val maxDocumentScaling = viewport.fitScale * maxScale
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(maxDocumentScaling, newPivot))
    }

    override fun zoomOutMinScale(pivot: DisplayCoordinate?) {
        disableAutoFit()
        val minDocumentScaling = viewport.fitScale * minScale
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(minDocumentScaling, newPivot))
    }

    override fun toggleZoomOnMinMaxScale(pivot: DisplayCoordinate?) {
        val minDocumentScaling = viewport.fitScale * minScale
        val maxDocumentScaling = viewport.fitScale * maxScale
        // Compares against the midpoint of the range: with fitScale 0.5 the range is 0.5 to 2.5
        // and the midpoint 1.5, so scaling 1.0 zooms to 2.5 while 2.0 re-fits with auto-fit on.
        if (viewport.documentScaling < (minDocumentScaling + maxDocumentScaling) / 2) {
            zoomInMaxScale(pivot)
        } else {
            enableAutoFit()
        }
    }
}

internal val log = logging()

internal val SQRT_TWO = sqrt(2.0)
internal val ONE_OVER_SQRT_TWO = 1 / SQRT_TWO

/**
 * Passed as the onBoundsChange callback by reference; it fits silently.
 */
internal fun autoFitInView(document: Document) {
    document.fitInView(silent = true)
}
