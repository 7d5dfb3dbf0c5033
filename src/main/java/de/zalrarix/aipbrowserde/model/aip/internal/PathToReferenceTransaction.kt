/*
 * Collects the chain of references from one reference up through its parent folders while running
 * inside a database transaction. The list is filled leaf first, so reading it backwards gives the
 * path from the top.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import app.cash.sqldelight.TransactionWithoutReturn
import de.zalrarix.aipbrowserde.AIPFolder
import de.zalrarix.aipbrowserde.AIPReference

internal class PathToReferenceTransaction(
    private val reference: AIPReference,
    private val inversePathToReference: MutableList<AIPReference>,
    private val manager: AIPDBManager,
) : (TransactionWithoutReturn) -> Unit {
    override fun invoke(transaction: TransactionWithoutReturn) {
        // Walk upwards via the parent folders, collecting each reference on the way.
        var currentReference: AIPReference? = reference
        // The walk ends at a reference without a parent id, at a parent folder that is not found,
        // or at a folder that no reference points to.
        while (currentReference != null) {
            // Entries are appended without clearing the list, so a reused list keeps its earlier
            // entries.
            inversePathToReference.add(currentReference)
            val folder: AIPFolder? = currentReference.parentId?.let {
                manager.queries.getFolder(it).executeAsOneOrNull()
            }
            currentReference = folder?.let {
                manager.queries.getReferenceTo(it.id).executeAsOneOrNull()
            }
        }
    }
}
