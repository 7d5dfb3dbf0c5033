package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType

/**
 * Forwards type, title and text unchanged to addMessage on the receiver model.
 */
internal class ExportAllPageRelatedMetadataAddMessage1(
    private val receiver: AIPModelImpl
) : (AIPModelMessageType, String, String) -> Unit {
    override fun invoke(
        p1: AIPModelMessageType,
        p2: String,
        p3: String
    ) {
        receiver.addMessage(
            type = p1,
            title = p2,
            text = p3
        )
    }
}
