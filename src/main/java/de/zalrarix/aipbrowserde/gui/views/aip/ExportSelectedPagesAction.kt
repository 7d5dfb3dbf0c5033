/*
 * No-argument callback that asks the view model it holds to export that model's selected pages.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel

class ExportSelectedPagesAction(
    private val viewModel: AIPPageViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.exportSelectedPages()
    }
}
