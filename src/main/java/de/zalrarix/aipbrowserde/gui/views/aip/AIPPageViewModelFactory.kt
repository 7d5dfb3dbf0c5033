/*
 * Creates a new AIPPageViewModel on each call, handing it the coroutine scope the caller supplies.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import kotlinx.coroutines.CoroutineScope

object AIPPageViewModelFactory :  (CoroutineScope) -> AIPPageViewModel {
    override fun invoke(coroutineScope: CoroutineScope) = AIPPageViewModel(coroutineScope)
}
