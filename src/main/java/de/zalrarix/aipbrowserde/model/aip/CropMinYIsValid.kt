/*
 * Passes each value, null included, to validator.cropMinYIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class CropMinYIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.cropMinYIsValid(value)
}
