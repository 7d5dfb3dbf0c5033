/*
 * Adapts a model into a three-argument function that passes message type, title and text unchanged
 * to its addMessage.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType

internal class AddMessageForwarder(
  val target: AIPModelImpl
) : (AIPModelMessageType, String, String) -> Unit {
  override fun invoke(type: AIPModelMessageType, title: String, text: String) {
    target.addMessage(type, title, text)
  }
}
