/*
 * Compares an old and a new list of page metadata by id. It produces one PageDiffs entry for each
 * page that was created, deleted or changed, each paired with a GeoInfoAction that depends on
 * whether the page already has a geo reference. pageDiffs builds id-keyed maps, walks the new
 * pages and then the old ones, and hands each pair to pageDiff. pageDiff classifies the pair, or
 * returns null when nothing relevant changed.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.PageMetadata
import org.lighthousegames.logging.logging

private val log = logging()

fun pageDiffs(
    newPagesList: List<PageMetadata>,
    oldPagesList: List<PageMetadata>,
    allAIPPageGeoReferences: List<AIPPageGeoReference>
): List<PageDiffs> {

    // If an id appears twice in a list, toMap keeps the last entry, so only that page is compared.
    val oldPagesMap = oldPagesList.map { p -> p.id to p }.toMap()
    val newPagesMap = newPagesList.map { p -> p.id to p }.toMap()

    // Geo references are looked up by their permanent page id, so a reference only matches a page
    // when that id equals the page's id.
    val allAIPPageGeoReferencesMap = allAIPPageGeoReferences.map { x -> x.info.permPageId to x }.toMap()

    val pageDiffs = mutableListOf<PageDiffs>().also {

        // Entries come out in map insertion order: created and updated pages first, then deleted
        // ones.
        newPagesMap.forEach { (id, newPage) ->
            val oldPage = oldPagesMap[id]
            val oldGeoInfo = allAIPPageGeoReferencesMap[id]
            pageDiff(newPage, oldPage, oldGeoInfo)?.let { diffs -> it.add(diffs) }
        }

        // Only pages that no longer exist; all others were handled above.
        oldPagesMap.forEach { (id, page) ->
            val newPage = newPagesMap[id]
            val oldGeoInfo = allAIPPageGeoReferencesMap[id]
            if (newPage == null) {
                pageDiff(null, page, oldGeoInfo)?.let { diffs -> it.add(diffs) }
            }
        }
    }

    return pageDiffs
}

private fun pageDiff(newPage: PageMetadata?, oldPage: PageMetadata?, oldGeoRefs: AIPPageGeoReference?): PageDiffs? =
    when {
        oldPage == null && newPage != null -> PageDiffs(
            PageChangeType.CREATED,
            if (oldGeoRefs == null) {
                GeoInfoAction.CHECK
            } else {
                GeoInfoAction.UPDATE
            },
            id = newPage.id, oldPage = oldPage, newPage = newPage
        )
        oldPage != null && newPage == null -> PageDiffs(
            PageChangeType.DELETED,
            if (oldGeoRefs == null) {
                GeoInfoAction.NONE
            } else {
                GeoInfoAction.DELETE
            },
            id = oldPage.id, oldPage = oldPage, newPage = newPage
        )
        // Only headline, modification date and rotation offset count as changes; pages that are
        // equal in those three yield null and are left out of the result.
        oldPage != null && newPage != null -> {
            require(oldPage.id == newPage.id)
            if (
                oldPage.headline != newPage.headline
                || oldPage.modifIsoDate != newPage.modifIsoDate
                || oldPage.rotationOffset != newPage.rotationOffset
            ) {
                PageDiffs(
                    PageChangeType.UPDATED,
                    if (oldGeoRefs == null) {
                        GeoInfoAction.CHECK
                    } else {
                        GeoInfoAction.UPDATE
                    },
                    id = newPage.id, oldPage = oldPage, newPage = newPage
                )
            } else {
                null
            }
        }
        else -> null
    }
