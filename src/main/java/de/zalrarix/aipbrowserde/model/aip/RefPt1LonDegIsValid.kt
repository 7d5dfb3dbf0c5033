/*
 * Passes each value, null included, to validator.refPt1LonDegIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class RefPt1LonDegIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.refPt1LonDegIsValid(value)
}
