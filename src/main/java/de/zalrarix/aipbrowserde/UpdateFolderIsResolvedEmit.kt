/*
 * Calls the given emit callback once with the name AIPFolder.
 */
package de.zalrarix.aipbrowserde

internal object UpdateFolderIsResolvedEmit : ((String) -> Unit) -> Unit {
    override fun invoke(emit: (String) -> Unit) {
        emit("AIPFolder")
    }
}
