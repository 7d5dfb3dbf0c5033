/*
 * Turns the view model's clearCurrentGeoReference call into a reusable no-argument callback.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel

internal class ClearGeoReferenceAction(private val viewModel: AIPPageViewModel): () -> Unit {
    override fun invoke() { viewModel.clearCurrentGeoReference() }
}
