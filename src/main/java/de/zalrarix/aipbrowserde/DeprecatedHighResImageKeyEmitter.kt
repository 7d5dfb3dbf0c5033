/*
 * Hands the one key AIPDeprecatedHighResImage to the given callback on each call.
 */
package de.zalrarix.aipbrowserde

object DeprecatedHighResImageKeyEmitter : ((String) -> Unit) -> Unit {
  override fun invoke(emit: (String) -> Unit) {
    emit("AIPDeprecatedHighResImage")
  }
}
