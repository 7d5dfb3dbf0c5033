/*
 * Turns the view model's setCurrentGeoReference call into a reusable no-argument callback.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel

internal class SaveGeoReferenceAction(private val viewModel: AIPPageViewModel): () -> Unit {
    override fun invoke() { viewModel.setCurrentGeoReference() }
}
