/*
 * Passes each value, null included, to validator.pageMinYIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class PageMinYIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.pageMinYIsValid(value)
}
