package de.zalrarix.core.guisupport

/**
 * Snapshot of a text field held by TextFieldValue: the label, the shown text, the typed value, its
 * validity and a parse message. setValue hands edits of the text back to the owning TextFieldValue.
 */
data class TextFieldState<T>(
    val label: String = "",
    val stringValue: String = "",
    val value: T? = null,
    val isValid: Boolean = false,
    val message: String = "",
    val setValue: (String) -> Unit
) {
    fun set(stringValue: String) = setValue(stringValue)
}
