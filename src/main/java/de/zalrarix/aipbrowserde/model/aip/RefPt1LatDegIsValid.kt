/*
 * Passes each value, null included, to validator.refPt1LatDegIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class RefPt1LatDegIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.refPt1LatDegIsValid(value)
}
