/*
 * Wraps an AIPImporter so that its folder link and thumbnail resolution can be handed around as a
 * plain four-argument function.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * Bound reference to [AIPImporter.resolveFolderLinksAndThumbnails].
 */
internal class FolderLinksAndThumbnailsResolver(
    private val importer: AIPImporter,
) : (
    String,
    InsertOrReplaceCurrentLink,
    InsertOrReplaceThumbnailImage,
    GetFolderChildIdForChildIndex
) -> Unit {
    /**
     * Passes the folder and the three callbacks through unchanged and in order. The result is
     * Unit, so anything produced reaches the caller only through those callbacks.
     */
    override fun invoke(
        folder: String,
        insertOrReplaceCurrentLink: InsertOrReplaceCurrentLink,
        insertOrReplaceThumbnailImage: InsertOrReplaceThumbnailImage,
        getFolderChildIdForChildIndex: GetFolderChildIdForChildIndex
    ) {
        importer.resolveFolderLinksAndThumbnails(
            folder,
            insertOrReplaceCurrentLink,
            insertOrReplaceThumbnailImage,
            getFolderChildIdForChildIndex
        )
    }
}
