/*
 * Builds an AIPReference from eight values, passing each argument through unchanged and in the
 * same order.
 */
package de.zalrarix.aipbrowserde

object RootReferenceFactory : (String, String?, String, Long, String, String, Boolean, Long?) -> AIPReference {
  /**
   * Only parentId and pageIndex may be null.
   */
  override fun invoke(
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?
  ): AIPReference = AIPReference(
      refId,
      parentId,
      childId,
      childIndex,
      title_de,
      title_en,
      isFolder,
      pageIndex
  )
}
