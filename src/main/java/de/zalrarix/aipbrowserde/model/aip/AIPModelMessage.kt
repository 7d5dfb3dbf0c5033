/*
 * A model message that pairs a severity type with a title and body text.
 */
package de.zalrarix.aipbrowserde.model.aip

data class AIPModelMessage(
    val type: AIPModelMessageType,
    val title: String,
    val text: String
)
