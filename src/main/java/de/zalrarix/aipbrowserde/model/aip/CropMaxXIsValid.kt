package de.zalrarix.aipbrowserde.model.aip

/**
 * Adapts validator.cropMaxXIsValid to a plain function type.
 */
internal class CropMaxXIsValid(
    private val validator: Validator
) : (Int?) -> Boolean {
    override fun invoke(value: Int?): Boolean = validator.cropMaxXIsValid(value)
}
