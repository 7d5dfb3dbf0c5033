/*
 * Reports the table name AIPGeoRefPointTuple to the supplied callback, once per call.
 */
package de.zalrarix.aipbrowserde

internal object DeleteAllGeoRefPointTuplesEmitter : Function1<Function1<String, kotlin.Unit>, kotlin.Unit> {
    override fun invoke(emit: Function1<String, kotlin.Unit>) {
        emit("AIPGeoRefPointTuple")
    }
}
