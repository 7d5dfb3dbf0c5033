/*
 * Pairs a model selection with the persistent list of messages produced alongside it.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import kotlinx.collections.immutable.PersistentList

data class SelectionResult(val selection: AIPModelSelection, val messages: PersistentList<AIPModelMessage>)
