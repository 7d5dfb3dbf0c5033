/*
 * Builds an AIPPage from five row values in order, so it fits the mapper parameter of
 * PageCursorMapper.
 */
package de.zalrarix.aipbrowserde

internal object PageRowMapper : Function5<String, String, String, String, Long, AIPPage> {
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
