/*
 * Click handler for one suggestion that asks the model to select the first match for that
 * suggestion text. It then clears the entered text, closes the selection popup and marks the input
 * valid. The three MutableState values are owned by the caller, so these writes reach whatever
 * reads that state.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import de.zalrarix.aipbrowserde.model.aip.AIPModel

class SuggestionClick(
    private val aipModel: AIPModel,
    private val suggestion: String,
    private val selectedText: MutableState<TextFieldValue>,
    private val valid: MutableState<Boolean>,
    private val selectionPopupExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        aipModel.selectFirstMatch(suggestion)
        selectedText.value = TextFieldValue("")
        selectionPopupExpanded.value = false
        valid.value = true
    }
}
