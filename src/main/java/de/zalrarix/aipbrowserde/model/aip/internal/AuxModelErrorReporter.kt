/*
 * Adapts AIPModelImpl to a string callback that records each message as an ERROR labelled
 * "Initialization".
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType

internal class AuxModelErrorReporter(
    private val impl: AIPModelImpl,
) : (String) -> Unit {

    override fun invoke(message: String) {
        impl.addMessage(AIPModelMessageType.ERROR, "Initialization", message)
    }
}
