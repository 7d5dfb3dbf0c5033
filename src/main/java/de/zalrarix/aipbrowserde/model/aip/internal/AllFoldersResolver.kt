/*
 * Wraps an AIPImporter as a six-argument function value, so code that only holds a function type
 * can run resolveAllFolders with folder, page and reference writers, optional progress and the
 * replace flag.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

internal class AllFoldersResolver(
    private val importer: AIPImporter,
) : (
    String,
    InsertOrReplaceFolder,
    InsertOrReplacePage,
    InsertOrReplaceReference,
    ImportProgress?,
    Boolean
) -> String {

    override fun invoke(
        path: String,
        folders: InsertOrReplaceFolder,
        pages: InsertOrReplacePage,
        references: InsertOrReplaceReference,
        progress: ImportProgress?,
        replaceExisting: Boolean
    ): String = importer.resolveAllFolders(path, folders, pages, references, progress, replaceExisting)
}
