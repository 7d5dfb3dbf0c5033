package de.zalrarix.aipbrowserde.model.aip

/**
 * Adapts validator.refPt2LonDegIsValid to a function type; null is passed straight through.
 */
private class RefPt2LonDegIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.refPt2LonDegIsValid(value)
}
