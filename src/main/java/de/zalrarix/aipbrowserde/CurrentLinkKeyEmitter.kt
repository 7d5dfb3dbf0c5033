/*
 * Hands the one key AIPCurrentLink to the given callback on each call.
 */
package de.zalrarix.aipbrowserde

object CurrentLinkKeyEmitter : ((String) -> Unit) -> Unit {
  override fun invoke(emit: (String) -> Unit) {
    emit("AIPCurrentLink")
  }
}
