/*
 * Exposes the view model's next-page selection as a no-argument function value.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel

class NextPageAction(private val viewModel: AIPPageViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.selectNextPage()
    }
}
