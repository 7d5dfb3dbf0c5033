package de.zalrarix.aipbrowserde.model

/**
 * Both fields default to null, so MasterModelState() yields an empty state.
 */
data class MasterModelState constructor(
    val config: Config? = null,
    val updateMessage: UpdateMessage? = null
)
