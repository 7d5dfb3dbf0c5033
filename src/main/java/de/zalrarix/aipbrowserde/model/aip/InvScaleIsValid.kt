/*
 * Passes each value, null included, to validator.invScaleIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class InvScaleIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.invScaleIsValid(value)
}
