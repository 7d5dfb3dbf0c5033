/*
 * Calls the given emit callback once with the name AIPDeprecatedHighResImage.
 */
package de.zalrarix.aipbrowserde

internal object UpdateDeprecatedHighResImageOffsetEmit : ((String) -> Unit) -> Unit {
    override fun invoke(emit: (String) -> Unit) {
        emit("AIPDeprecatedHighResImage")
    }
}
