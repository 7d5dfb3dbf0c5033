/*
 * Wraps an AIPImporter so page resolution can be passed on as a three-argument function that
 * forwards the path, the insert callback and the rotation offset unchanged.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * Bound reference to [AIPImporter.resolvePage].
 */
internal class PageResolver(
    private val importer: AIPImporter,
) : (
    String,
    InsertOrReplacePage,
    Int
) -> Unit {
    override fun invoke(
        path: String,
        insertOrReplacePage: InsertOrReplacePage,
        rotationOffset: Int
    ) {
        importer.resolvePage(path, insertOrReplacePage, rotationOffset)
    }
}
