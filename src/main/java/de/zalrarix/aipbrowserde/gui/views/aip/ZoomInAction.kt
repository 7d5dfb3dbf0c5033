/*
 * Wraps the document's zoom-in call as a no-argument function value.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.mpdocview.compose.PainterDocument

class ZoomInAction(private val document: PainterDocument) : () -> Unit {
    override fun invoke() {
        document.zoomIn()
    }
}
