/*
 * Reports the table name AIPPage to the supplied callback, once per call.
 */
package de.zalrarix.aipbrowserde

internal object DeleteAllPagesEmitter : Function1<Function1<String, kotlin.Unit>, kotlin.Unit> {
    override fun invoke(emit: Function1<String, kotlin.Unit>) {
        emit("AIPPage")
    }
}
