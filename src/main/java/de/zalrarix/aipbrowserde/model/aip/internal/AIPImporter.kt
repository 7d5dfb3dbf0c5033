/*
 * Imports a tree of scraped HTML folders and pages by handing folders, pages and parent-child
 * references to caller-supplied insert callbacks. resolveAllFolders resets the counters and starts
 * a depth-first walk in doResolveAllFolders; the counters and one map of already imported page
 * links persist across the whole recursion. Each folder is scraped once for its child list, and
 * each distinct page link is scraped once, with a partial download, for its metadata. Other
 * methods re-scrape single pages for metadata or a high-resolution image, or refresh child links
 * and thumbnails against ids stored by an earlier import.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.PageMetadata
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.lighthousegames.logging.logging

private val log = logging ()

internal class AIPImporter: KoinComponent {

	private val htmlScraperFactory: HTMLScraperFactory by inject ()

	// Wie viele Bytes wollen wir beim partiellen Download einer Seite laden?
	private val partialPageDownloadSize = 10_000

	// folderIndex counts folders only while a progress hook is given; pageIndex counts every page
	// child met in the walk, duplicates included.
	private var folderIndex = 0
	private var pageIndex = 0
	private var uniquePageIndex = 0

	fun resolveFolderEffectiveIsoDate (uri: String): String {
		val htmlScraper = htmlScraperFactory.instance (uri)
		val effectiveIsoDate = htmlScraper.resolveEffectiveIsoDate()
		return effectiveIsoDate
	}

	// Uses the partial download, so every value read here must occur within the first
	// partialPageDownloadSize bytes of the page.
	fun resolvePageMetadata (uri: String): PageMetadata {
		val htmlScraper = htmlScraperFactory.instance (uri, partialPageDownloadSize)
		val permId = htmlScraper.resolvePermId()
		val effectiveIsoDate = htmlScraper.resolveEffectiveIsoDate()
		val modifIsoDate = htmlScraper.resolvePageModifIsoDate()
		val headline = htmlScraper.resolvePageHeadline()
		return PageMetadata(permId, effectiveIsoDate, modifIsoDate, headline, 0)
	}

	// Example: parent "root" and child "X1" give "RXroot/X1"; the same pair always yields the same
	// id, so a repeated import replaces references instead of adding new ones.
	fun createStableReferenceId (parentId: String, childId: String): String {
		return "RX$parentId/$childId"
	}

	fun resolveAllFolders (
		uri: String,
		insertOrReplaceFolder: InsertOrReplaceFolder,
		insertOrReplacePage: InsertOrReplacePage,
		insertOrReplaceReference: InsertOrReplaceReference,
		importProgress: ImportProgress? = null,
		recursive: Boolean = true
	): String {
		// Reset here so a repeated import on this instance numbers from 1 again.
		folderIndex = 0
		pageIndex = 0
		uniquePageIndex = 0
		// A new map per call limits page deduplication to this one tree.
		return doResolveAllFolders (
			uri,
			null,
			insertOrReplaceFolder,
			insertOrReplacePage,
			insertOrReplaceReference,
			mutableMapOf (),
			importProgress,
			recursive
		)
	}

	private fun doResolveAllFolders (
		uri: String,
		parentId: String?,
		insertOrReplaceFolder: InsertOrReplaceFolder,
		insertOrReplacePage: InsertOrReplacePage,
		insertOrReplaceReference: InsertOrReplaceReference,
		uniquePage: MutableMap<String, String>,
		importProgress: ImportProgress?,
		recursive: Boolean
	): String {

		val htmlScraper = htmlScraperFactory.instance (uri)
		val effectiveIsoDate = htmlScraper.resolveEffectiveIsoDate()
		val folderTitle = htmlScraper.resolveFolderTitle()
		val permId = htmlScraper.resolvePermId()
		val permaLink = htmlScraper.resolveAbsolutePermaLink()
		val folderChildInfos = htmlScraper.resolveFolderChildInfos()
		val id = permId

		// Only the top-level call has no parent, so exactly one root reference is written per
		// import, with order 1.
		if (parentId == null) {
			// insert root reference
			val refId = createStableReferenceId ("root", id)
			insertOrReplaceReference (refId, null, id, 1, folderTitle.de, folderTitle.en, true, null)
		}

		insertOrReplaceFolder (id, parentId, effectiveIsoDate, false)

		// run the importProgress hook
		if (importProgress != null) {
			folderIndex++
			importProgress (folderIndex, folderTitle.de, folderTitle.en)
		}

		// childIndex is the 1-based position among the folder's children;
		// resolveFolderLinksAndThumbnails relies on the same numbering to look up stored ids.
		var childIndex = 0
		for (it in folderChildInfos) {
			childIndex++
			if (it.isFolder) {
				val childPermaLink =
					if (recursive)
						doResolveAllFolders (
							it.childCurrentLink,
							id,
							insertOrReplaceFolder,
							insertOrReplacePage,
							insertOrReplaceReference,
							uniquePage,
							importProgress,
							recursive
						)
					else htmlScraperFactory.instance (it.childCurrentLink).resolveAbsolutePermaLink()

				// The child folder's id is derived from its permalink, which the recursive call
				// returns or, without recursion, the folder's own page gives.
				val childId = idFromPermaLink (childPermaLink)
				val refId = createStableReferenceId (id, childId)
				insertOrReplaceReference (refId, id, childId, childIndex, it.childTitle.de, it.childTitle.en, it.isFolder, null)
			} else {
				// child should be a page
				pageIndex++
				val childId = if (!uniquePage.contains (it.childCurrentLink)) {
					// Runs only the first time a link is seen; a page listed under folders A and B
					// is inserted once but gets two references, "RXA/id" and "RXB/id".
					val pmd = resolvePageMetadata (it.childCurrentLink)
					uniquePage[it.childCurrentLink] = pmd.id
					insertOrReplacePage (pmd.id, pmd.effectiveIsoDate, pmd.modifIsoDate, pmd.headline, 0)
					pmd.id
				} else uniquePage[it.childCurrentLink]!!
				val refId = createStableReferenceId (id, childId)
				// pageIndex is a running count over the whole tree, so the third page child met
				// overall gets 3 even if it sits in another folder; folder references get null.
				insertOrReplaceReference (refId, id, childId, childIndex, it.childTitle.de, it.childTitle.en, it.isFolder, pageIndex)
			}
		}

		// The folder's own permalink is returned so that the parent call can derive the child id
		// from it.
		return permaLink
	}

	fun resolvePage (uri: String, insertOrReplacePage: InsertOrReplacePage, rotationOffset: Int) {
		val pmd = resolvePageMetadata (uri)
		// Unlike the tree import, which always passes 0, the caller chooses the rotation offset.
		insertOrReplacePage (pmd.id, pmd.effectiveIsoDate, pmd.modifIsoDate, pmd.headline, rotationOffset)
	}

	fun resolvePageHighResImage (uri: String, insertOrReplaceHighResImage: InsertOrReplaceHighResImage): ByteArray? {
		val htmlScraper = htmlScraperFactory.instance (uri, partialPageDownloadSize)
		val effectiveIsoDate = htmlScraper.resolveEffectiveIsoDate()
		val modifIsoDate = htmlScraper.resolvePageModifIsoDate()
		val permId = htmlScraper.resolvePermId()
		val highResImage = htmlScraper.resolvePageHighResImage()
		// If no image is found, both size and bytes are passed as null, and null is returned.
		insertOrReplaceHighResImage (permId, effectiveIsoDate, modifIsoDate, highResImage?.size, highResImage)
		return highResImage
	}

	// Creates no folders or pages; it only maps child positions back to ids stored earlier through
	// getFolderChildIdForChildIndex.
	fun resolveFolderLinksAndThumbnails (
		uri: String,
		insertOrReplaceCurrentLink: InsertOrReplaceCurrentLink,
		insertOrReplaceThumbnailImage: InsertOrReplaceThumbnailImage,
		getFolderChildIdForChildIndex: GetFolderChildIdForChildIndex,
	) {
		val htmlScraper = htmlScraperFactory.instance (uri)
		val folderId = htmlScraper.resolvePermId()
		val folderChildInfos = htmlScraper.resolveFolderChildInfos()

		var childIndex = 0
		for (it in folderChildInfos) {
			childIndex++
			val id = getFolderChildIdForChildIndex (folderId, childIndex)
			if (id != null) {
				insertOrReplaceCurrentLink (id, it.childCurrentLink)
				// Thumbnails are stored only for page children, not for subfolders.
				if (!it.isFolder) {
					insertOrReplaceThumbnailImage (id, it.thumbnailBytes?.size, it.thumbnailBytes)
				}
			} else {
				// A position without a stored id is logged and skipped, and the loop continues
				// with the next child.
				log.error {"No folder child id defined for folderId '$folderId' and childIndex $childIndex."}
			}
		}
	}

}
