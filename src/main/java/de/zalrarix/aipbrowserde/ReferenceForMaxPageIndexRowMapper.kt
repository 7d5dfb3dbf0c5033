/*
 * Builds an AIPReference from eight row values in order, so it can serve as the mapper argument of
 * ReferenceForMaxPageIndexCursorMapper.
 */
package de.zalrarix.aipbrowserde

internal object ReferenceForMaxPageIndexRowMapper : Function8<String, String?, String, Long, String, String, Boolean, Long?, AIPReference> {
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
