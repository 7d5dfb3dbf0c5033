/*
 * Adapts a three-argument message callback to the model: each invocation forwards the message
 * type, title and text unchanged to AIPModelImpl.addMessage.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType

internal class AddMessageDelegate(
    private val receiver: AIPModelImpl
) : (AIPModelMessageType, String, String) -> Unit {
    override fun invoke(
        type: AIPModelMessageType,
        title: String,
        text: String
    ) {
        receiver.addMessage(
            type = type,
            title = title,
            text = text
        )
    }
}
