/*
 * Passes each value, null included, to validator.refPt2LonMinIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class RefPt2LonMinIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.refPt2LonMinIsValid(value)
}
