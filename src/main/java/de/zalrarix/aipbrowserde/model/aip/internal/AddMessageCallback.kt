/*
 * Lets code that only takes a (type, title, text) function post messages into one AIPModelImpl.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType

/**
 * Exposes aipModel.addMessage as a plain (type, title, text) callback.
 */
internal class AddMessageCallback(
    private val aipModel: AIPModelImpl
) : (AIPModelMessageType, String, String) -> Unit {

    override fun invoke(type: AIPModelMessageType, title: String, text: String) {
        // Named arguments bind title and text to the right parameters, as both are Strings.
        aipModel.addMessage(
            type = type,
            title = title,
            text = text,
        )
    }
}
