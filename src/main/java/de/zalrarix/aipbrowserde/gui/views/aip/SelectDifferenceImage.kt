/*
 * Callback that writes DIFFERENCE into the shared image-selection state, so Compose readers
 * recompose.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.runtime.MutableState

internal class SelectDifferenceImage(private val imgSelection: MutableState<PageEditorImageSelection>): () -> Unit {
    override fun invoke() { imgSelection.value = PageEditorImageSelection.DIFFERENCE }
}
