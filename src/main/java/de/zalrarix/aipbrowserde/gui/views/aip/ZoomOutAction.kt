/*
 * Wraps the document's zoom-out call as a no-argument function value.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.mpdocview.compose.PainterDocument

class ZoomOutAction(private val document: PainterDocument) : () -> Unit {
    override fun invoke() {
        document.zoomOut()
    }
}
