/*
 * Imports the folders, pages and references reachable from vfrEntryURL by passing the manager's
 * insert-or-replace methods to the injected resolver, then records the reload time.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import kotlinx.datetime.Clock

internal class CollectAIPCoreModelFromOriginAction(
    private val resolveAllFolders: (String, InsertOrReplaceFolder, InsertOrReplacePage, InsertOrReplaceReference, ImportProgress, Boolean) -> String,
    private val importProgress: ImportProgress,
) : (AIPDBManager) -> Unit {
    override fun invoke(manager: AIPDBManager) {
        resolveAllFolders(
            vfrEntryURL,
            manager::insertOrReplaceFolder,
            manager::insertOrReplacePage,
            manager::insertOrReplaceReference,
            importProgress,
            true,
        )
        // This is set only after the resolver returns, so an import that throws keeps the previous
        // reload time.
        manager.lastTOCReload = Clock.System.now()
    }
}
