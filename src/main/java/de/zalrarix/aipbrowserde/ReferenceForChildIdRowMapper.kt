/*
 * Builds an AIPReference from eight row values passed in order, with parentId and pageIndex left
 * nullable, matching the mapper of ReferenceForChildIdCursorMapper.
 */
package de.zalrarix.aipbrowserde

internal object ReferenceForChildIdRowMapper : Function8<String, String?, String, Long, String, String, Boolean, Long?, AIPReference> {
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
