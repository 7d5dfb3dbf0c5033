package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * The toString of a LocalDate from aipDateToIsoDate already has the yyyy-mm-dd form.
 */
fun interface InsertOrReplaceFolder {
    /**
     * Inserts or updates a folder into the database.
     *
     * @param id a unique ID for [Folder]
     * @param effectiveIsoDate the date when this [Folder] becomes official in yyyy-mm-dd format.
     * @param isResolved `true` to store that all references are resolved, or `false` to
     *   store that there are still references which need to be resolved
     * @param parentId see [Folder]
     */
    operator fun invoke(id: String, parentId: String?, effectiveIsoDate: String, isResolved: Boolean)
}
