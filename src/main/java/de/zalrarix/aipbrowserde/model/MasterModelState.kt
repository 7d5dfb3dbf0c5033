/*
 * Immutable snapshot whose fields stay null until MasterModel.configure fills them.
 */
package de.zalrarix.aipbrowserde.model

data class MasterModelState(
    val config: Config? = null,
    val updateMessage: UpdateMessage? = null
)
