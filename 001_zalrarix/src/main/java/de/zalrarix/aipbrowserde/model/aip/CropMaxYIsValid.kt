package de.zalrarix.aipbrowserde.model.aip

/**
 * Adapts validator.cropMaxYIsValid to a plain function type; private to this file.
 */
private class CropMaxYIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.cropMaxYIsValid(value)
}
