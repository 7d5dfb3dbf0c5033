/*
 * Function object that releases an AIPPageViewModel by calling its dispose method whenever it is
 * invoked.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel

object AIPPageViewModelDisposer : (AIPPageViewModel) -> Unit {
    override fun invoke(viewModel: AIPPageViewModel) {
        viewModel.dispose()
    }
}
