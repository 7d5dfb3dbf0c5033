/*
 * Passes each value, null included, to validator.pageMaxYIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class PageMaxYIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.pageMaxYIsValid(value)
}
