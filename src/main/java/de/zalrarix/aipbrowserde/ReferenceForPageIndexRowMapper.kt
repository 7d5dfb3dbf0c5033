/*
 * Builds an AIPReference from eight values passed through unchanged in order, matching the mapper
 * signature that ReferenceForPageIndexCursorMapper requires.
 */
package de.zalrarix.aipbrowserde

internal object ReferenceForPageIndexRowMapper : Function8<String, String?, String, Long, String, String, Boolean, Long?, AIPReference> {
  override fun invoke(
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    titleDe: String,
    titleEn: String,
    isFolder: Boolean,
    pageIndex: Long?
  ): AIPReference = AIPReference(
    refId,
    parentId,
    childId,
    childIndex,
    titleDe,
    titleEn,
    isFolder,
    pageIndex
  )
}
