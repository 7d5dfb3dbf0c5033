/*
 * Calls the given emit callback once with the name AIPPage.
 */
package de.zalrarix.aipbrowserde

internal object UpdatePageRotationEmit : ((String) -> Unit) -> Unit {
    override fun invoke(emit: (String) -> Unit) {
        emit("AIPPage")
    }
}
