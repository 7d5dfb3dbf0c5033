package de.zalrarix.aipbrowserde

/**
 * Reports AIPHighResImage as the only table name passed to emit.
 */
internal object UpdateHighResImageEffectiveIsoDateEmit : ((String) -> Unit) -> Unit {
    override fun invoke(emit: (String) -> Unit) {
        emit("AIPHighResImage")
    }
}
