/*
 * Reports the table name AIPHighResImage to the supplied callback, once per call.
 */
package de.zalrarix.aipbrowserde

internal object DeleteHighResImageEmitter : Function1<Function1<String, kotlin.Unit>, kotlin.Unit> {
    override fun invoke(emit: Function1<String, kotlin.Unit>) {
        emit("AIPHighResImage")
    }
}
