/*
 * Passes each value, null included, to validator.pageMinXIsValid as a function.
 */
package de.zalrarix.aipbrowserde.model.aip

internal class PageMinXIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.pageMinXIsValid(value)
}
