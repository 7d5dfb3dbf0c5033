/*
 * Maps each page geo info held by the manager to an AIPPageGeoReference, keeping the manager's
 * order.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference

internal object AllAIPPageGeoReferencesAction : (AIPDBManager) -> List<AIPPageGeoReference> {
    override fun invoke(manager: AIPDBManager) =
        manager.allPageGeoInfos.map { pageGeoInfo -> manager.asAIPPageGeoReference(pageGeoInfo) }
}
