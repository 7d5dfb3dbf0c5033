/*
 * Reads the selected page's rotation offset from the editor state when invoked, subtracts 90,
 * passes the result through clampRotation and stores it on the view model for the selected page.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.runtime.State
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPGeoRefEditorViewModelState
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.compose.painter.clampRotation

class RotateLeftAction(
    private val viewModel: AIPPageViewModel,
    private val vms: State<AIPGeoRefEditorViewModelState>
) : () -> Unit {
    /**
     * Reading vms.value inside invoke picks up the latest state on each call.
     */
    override fun invoke() {
        // With no selected page the rotation counts as 0, so clampRotation then receives -90.
        val rotation = vms.value.selection.page?.rotationOffset?.toInt() ?: 0
        viewModel.setPageRotationOfSelectedPage(clampRotation(rotation - 90))
    }
}
