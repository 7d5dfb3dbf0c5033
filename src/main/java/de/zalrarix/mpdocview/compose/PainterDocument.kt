/*
 * Shows a Compose Painter as a document: the painter's intrinsic size becomes the document size,
 * and render draws the painter through the viewport matrix.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import org.lighthousegames.logging.logging

class PainterDocument(
    private var painter: Painter? = null
) : AbstractDocument() {

    init {
        // Routes a constructor painter through setPainter, so the document bounds are set before
        // the first render.
        painter?.let { setPainter(it) }
    }

    fun setPainter(painter: Painter) {
        this.painter = painter
        setDocumentSize(painter.intrinsicSize)
        // Non-silent, so a redraw is requested even when the new painter has the same intrinsic
        // size and setDocumentSize changed nothing.
        updateViewport(viewport.withBounds(documentBounds = documentBounds()), silent = false)
    }

    override fun render(drawScope: DrawScope, redrawRequest: Long, overlay: ((DrawScope) -> Unit)?) {
        painter?.let { painter ->
            with(drawScope) {
                val previousSize = drawContext.size

                drawContext.canvas.save()
                drawContext.transform.transform(transform)

                with(painter) { draw(intrinsicSize) }
                painterLog.debug { "### render ###" }

                // The overlay runs on the transformed canvas before restore, so it draws in
                // document coordinates.
                overlay?.invoke(drawScope)

                drawContext.canvas.restore()

                // Puts the draw size back so later drawing in this scope sees the original size.
                drawContext.size = previousSize
            }
        }
    }
}

/**
 * Logger for PainterDocument.render, kept apart from log in AbstractDocument.kt.
 */
internal val painterLog = logging()
