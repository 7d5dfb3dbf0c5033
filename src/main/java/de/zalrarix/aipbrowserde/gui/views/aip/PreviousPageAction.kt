/*
 * Exposes the view model's previous-page selection as a no-argument function value.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel

class PreviousPageAction(private val viewModel: AIPPageViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.selectPreviousPage()
    }
}
