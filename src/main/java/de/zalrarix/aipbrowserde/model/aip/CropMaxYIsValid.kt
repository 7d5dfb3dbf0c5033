package de.zalrarix.aipbrowserde.model.aip

/**
 * Adapts validator.cropMaxYIsValid to a plain function type.
 */
internal class CropMaxYIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.cropMaxYIsValid(value)
}
