package de.zalrarix.core.guisupport

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * TextFieldValue is a state class that holds information about a text field. It provides methods to set and get
 * the value of the text field in both string and typed format. The validity of the value can be checked using
 * the provided function.
 *
 * @param label The label for the text field.
 * @param stringToValue Function to convert a string to the value of the text field.
 * @param valueToString Function to convert the value of the text field to a string for display in a text control.
 * @param initialValue Optional initial value of the text field.
 * @param undefinedValue Optional value representing an undefined state of the text field.
 * @param isValid Function to check if the value of the text field is valid; by default, a value is valid when it
 * is neither null nor the current undefined value.
 *
 * @property stateFlow a flow of the TextFieldState of this value
 */
open class TextFieldValue<T>(
    label: String = "",
    stringToValue: (String) -> T,
    valueToString: (T) -> String,
    initialValue: T? = null,
    undefinedValue: T? = null,
    isValid: ((T?) -> Boolean)? = null,
) {
    private val stringToValue: (String) -> T = stringToValue
    private val valueToString: (T) -> String = valueToString
    private var undefinedValue: T? = undefinedValue
    private var isValid: (T?) -> Boolean = isValid ?: { value -> value != null && value != this.undefinedValue }

    // The state carries a callback into this object so a view can push edits back.
    private val _stateFlow = MutableStateFlow(
        TextFieldState<T>(label = label, setValue = this::set)
    )
    val stateFlow = _stateFlow as StateFlow<TextFieldState<T>>

    // This must stay below _stateFlow's declaration, because set reads _stateFlow.value, which is
    // not yet initialized earlier in the class body.
    init {
        if (initialValue != null) {
            set(initialValue)
        }
    }

    fun setLabel(label: String) {
        _stateFlow.value = _stateFlow.value.copy(label = label)
    }

    fun setUndefinedValue(undefinedValue: T?) {
        this.undefinedValue = undefinedValue
        // Only validity is recomputed; the stored value is not re-parsed from the text.
        _stateFlow.value = _stateFlow.value.copy(isValid = isValid(_stateFlow.value.value))
    }

    fun setIsValid(isValid: (T?) -> Boolean) {
        this.isValid = isValid
        _stateFlow.value = _stateFlow.value.copy(isValid = isValid(_stateFlow.value.value))
    }

    /**
     * Set the textual value of a TextView
     *
     * @param newStringValue The new string value.
     */
    fun set(newStringValue: String) {
        // On a parse failure the value falls back to undefinedValue and the exception message is
        // kept for display.
        var newValue: T? = undefinedValue
        var message = ""
        try {
            newValue = stringToValue(newStringValue)
        } catch (e: Exception) {
            message = e.message ?: ""
        }
        // The typed text is stored even when it does not parse or is invalid, so the field keeps
        // what was entered.
        _stateFlow.value = _stateFlow.value.copy(
            stringValue = newStringValue,
            value = newValue,
            isValid = isValid(newValue),
            message = message
        )
    }

    /**
     * Set the value of the TextView, which will also update the string value
     *
     * @param newValue The new value.
     */
    fun set(newValue: T) {
        var stringValue = ""
        var message = ""
        try {
            // Invalid values display as empty text and are never passed to valueToString.
            stringValue = if (isValid(newValue)) valueToString(newValue) else ""
        } catch (e: Exception) {
            message = e.message ?: ""
        }
        _stateFlow.value = _stateFlow.value.copy(
            stringValue = stringValue,
            value = newValue,
            isValid = isValid(newValue),
            message = message
        )
    }

    override fun toString() = stateFlow.value.stringValue
}
