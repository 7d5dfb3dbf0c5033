/*
 * Calls the given emit callback once with AIPPage, the same name UpdatePageRotationEmit emits.
 */
package de.zalrarix.aipbrowserde

internal object UpdatePageRotationsFromGeoInfosEmit : ((String) -> Unit) -> Unit {
    override fun invoke(emit: (String) -> Unit) {
        emit("AIPPage")
    }
}
