/*
 * Boolean callback that forwards each new value to the AIPModel setting for selecting only
 * aerodrome pages.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import de.zalrarix.aipbrowserde.model.aip.AIPModel

class SelectOnlyAerodromesChanged(
    private val aipModel: AIPModel
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        aipModel.setSelectOnlyAerodromePages(selected)
    }
}
