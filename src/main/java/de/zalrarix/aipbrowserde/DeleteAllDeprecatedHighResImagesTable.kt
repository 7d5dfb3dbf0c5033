/*
 * Hands the name AIPDeprecatedHighResImage to the emit callback, once per call.
 */
package de.zalrarix.aipbrowserde

internal object DeleteAllDeprecatedHighResImagesTable : ((String) -> Unit) -> Unit {
    override fun invoke(emit: (String) -> Unit) {
        emit("AIPDeprecatedHighResImage")
    }
}
