/*
 * Turns a Boolean callback into the view model's geo-reference editor visibility setter.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel

class GeoRefEditorToggle(private val viewModel: AIPPageViewModel) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        viewModel.setShowGeoRefEditor(show)
    }
}
