/*
 * Resolves one page by passing its current link, the manager's page insert method and the rotation
 * offset to the injected resolver, with no resolved check.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

internal class ResolvePageAction(
    private val resolvePage: (String, InsertOrReplacePage, Int) -> Unit,
    private val id: String,
    private val rotationOffset: Int
) : (AIPDBManager) -> Unit {
    override fun invoke(manager: AIPDBManager) {
        resolvePage(
            manager.currentLinkForId(id),
            manager::insertOrReplacePage,
            rotationOffset
        )
    }
}
