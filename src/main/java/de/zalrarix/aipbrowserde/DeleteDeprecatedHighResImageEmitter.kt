/*
 * Reports the table name AIPDeprecatedHighResImage to the supplied callback, once per call.
 */
package de.zalrarix.aipbrowserde

internal object DeleteDeprecatedHighResImageEmitter : Function1<Function1<String, kotlin.Unit>, kotlin.Unit> {
    override fun invoke(emit: Function1<String, kotlin.Unit>) {
        emit("AIPDeprecatedHighResImage")
    }
}
