/*
 * Passes each value, null included, to validator.pageMaxXIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class PageMaxXIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.pageMaxXIsValid(value)
}
