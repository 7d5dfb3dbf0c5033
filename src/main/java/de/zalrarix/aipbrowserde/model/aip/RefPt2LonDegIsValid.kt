/*
 * Passes each value, null included, to validator.refPt2LonDegIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class RefPt2LonDegIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.refPt2LonDegIsValid(value)
}
