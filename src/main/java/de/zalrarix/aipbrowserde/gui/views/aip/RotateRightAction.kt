/*
 * Mirrors the left action: reads the selected page's current offset, adds 90, passes the result
 * through clampRotation and stores it on the view model for the selected page.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.runtime.State
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPGeoRefEditorViewModelState
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.compose.painter.clampRotation

class RotateRightAction(
    private val viewModel: AIPPageViewModel,
    private val vms: State<AIPGeoRefEditorViewModelState>
) : () -> Unit {
    override fun invoke() {
        // Adds 90 to the current offset, so an offset of 270 passes 360 to clampRotation.
        val rotation = vms.value.selection.page?.rotationOffset?.toInt() ?: 0
        // The offset is converted to Int before adding, so clampRotation always gets a
        // whole-number angle.
        viewModel.setPageRotationOfSelectedPage(clampRotation(rotation + 90))
    }
}
