/*
 * Hands the name AIPFolder to the emit callback, once per call.
 */
package de.zalrarix.aipbrowserde

internal object DeleteAllFoldersTable : ((String) -> Unit) -> Unit {
    override fun invoke(emit: (String) -> Unit) {
        emit("AIPFolder")
    }
}
