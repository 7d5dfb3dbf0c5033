/*
 * Resolves a folder's links and thumbnails at most once. If the folder is not marked resolved, it
 * passes the folder's current link and the manager's write and lookup methods to the injected
 * resolver.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

internal class ResolveFolderAction(
    private val id: String,
    private val resolveFolderLinksAndThumbnails: (String, InsertOrReplaceCurrentLink, InsertOrReplaceThumbnailImage, GetFolderChildIdForChildIndex) -> Unit,
) : (AIPDBManager) -> Unit {
    override fun invoke(manager: AIPDBManager) {
        if (manager.isFolderResolved(id).not()) {
            resolveFolderLinksAndThumbnails(
                manager.currentLinkForId(id),
                manager::insertOrReplaceCurrentLink,
                manager::insertOrReplaceThumbnailImage,
                manager::folderChildIdForChildIndex
            )
            // The folder is marked only after the resolver returns, so a resolve that throws is
            // attempted again on the next call.
            manager.updateFolderIsResolved(true, id)
        }
    }
}
