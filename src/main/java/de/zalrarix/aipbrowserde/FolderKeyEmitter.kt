/*
 * Hands the one key AIPFolder to the given callback on each call.
 */
package de.zalrarix.aipbrowserde

object FolderKeyEmitter : ((String) -> Unit) -> Unit {
  override fun invoke(emit: (String) -> Unit) {
    emit("AIPFolder")
  }
}
