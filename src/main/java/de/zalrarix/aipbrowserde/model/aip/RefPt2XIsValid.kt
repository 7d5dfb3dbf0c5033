/*
 * Passes each value, null included, to validator.refPt2XIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class RefPt2XIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.refPt2XIsValid(value)
}
