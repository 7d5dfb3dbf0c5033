/*
 * Passes each value, null included, to validator.cropMinXIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class CropMinXIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.cropMinXIsValid(value)
}
