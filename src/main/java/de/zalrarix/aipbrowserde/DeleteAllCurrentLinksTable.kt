/*
 * Hands the name AIPCurrentLink to the emit callback, once per call.
 */
package de.zalrarix.aipbrowserde

internal object DeleteAllCurrentLinksTable : ((String) -> Unit) -> Unit {
    override fun invoke(emit: (String) -> Unit) {
        emit("AIPCurrentLink")
    }
}
