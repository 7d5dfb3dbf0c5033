/*
 * Builds an AIPFolder from id, parentId, effectiveIsoDate and isResolved in the order received;
 * its signature matches the mapper GetAllFoldersCursorMapper expects.
 */
package de.zalrarix.aipbrowserde

internal object GetAllFoldersFactory : Function4<String, String?, String, Boolean, AIPFolder> {
    override fun invoke(
        id: String,
        parentId: String?,
        effectiveIsoDate: String,
        isResolved: Boolean,
    ): AIPFolder = AIPFolder(
        id,
        parentId,
        effectiveIsoDate,
        isResolved
    )
}
