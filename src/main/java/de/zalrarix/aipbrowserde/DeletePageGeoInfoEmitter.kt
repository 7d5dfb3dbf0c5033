/*
 * Reports the table name AIPPageGeoInfo to the supplied callback, once per call.
 */
package de.zalrarix.aipbrowserde

internal object DeletePageGeoInfoEmitter : Function1<Function1<String, kotlin.Unit>, kotlin.Unit> {
    override fun invoke(emit: Function1<String, kotlin.Unit>) {
        emit("AIPPageGeoInfo")
    }
}
