/*
 * Contract for a document that a Compose view can draw and transform: it exposes a Viewport, takes
 * sizes from layout, draws itself into a DrawScope, and signals redraws through a counter flow.
 * The zoom, fit and reference-point calls each change the viewport.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.Viewport
import kotlinx.coroutines.flow.StateFlow

interface Document {
    val redrawRequestState: StateFlow<Long>

    val isScalable: Boolean
    val isMovable: Boolean
    val isRotatable: Boolean

    val minScale: Double
    val maxScale: Double

    val viewport: Viewport

    fun setDisplaySize(size: Size)
    fun setDocumentSize(size: Size)
    fun render(drawScope: DrawScope, redrawRequest: Long, overlay: ((DrawScope) -> Unit)? = null)

    fun fitInView(silent: Boolean = false)

    fun enableAutoFit()
    fun disableAutoFit()

    fun setDisplayRefPoint(displayRefPoint: DisplayCoordinate)
    fun setBothRefPoints(displayRefPoint: DisplayCoordinate)

    /**
     * In AbstractDocument, a null pivot zooms around the display center.
     */
    fun zoomIn(pivot: DisplayCoordinate? = null)
    fun zoomOut(pivot: DisplayCoordinate? = null)
    fun zoomInMaxScale(pivot: DisplayCoordinate? = null)
    fun zoomOutMinScale(pivot: DisplayCoordinate? = null)
    fun toggleZoomOnMinMaxScale(pivot: DisplayCoordinate? = null)
}
