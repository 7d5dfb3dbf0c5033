/*
 * Callback that writes OVERLAY into the shared image-selection state, so Compose readers
 * recompose.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.runtime.MutableState

internal class SelectOverlayImage(private val imgSelection: MutableState<PageEditorImageSelection>): () -> Unit {
    override fun invoke() { imgSelection.value = PageEditorImageSelection.OVERLAY }
}
