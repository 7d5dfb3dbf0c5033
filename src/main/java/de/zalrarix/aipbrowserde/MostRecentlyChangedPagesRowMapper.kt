/*
 * Builds an AIPPage from five row values passed in order, which matches the mapper signature that
 * MostRecentlyChangedPagesCursorMapper expects.
 */
package de.zalrarix.aipbrowserde

internal object MostRecentlyChangedPagesRowMapper : Function5<String, String, String, String, Long, AIPPage> {
  override fun invoke(
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long
  ): AIPPage = AIPPage(
    id,
    effectiveIsoDate,
    modifIsoDate,
    headline,
    rotationOffset
  )
}
