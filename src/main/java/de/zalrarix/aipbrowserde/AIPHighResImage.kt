/*
 * Same fields as AIPDeprecatedHighResImage without the offsets: id, two ISO date strings, nullable
 * size and bytes.
 */
package de.zalrarix.aipbrowserde

data class AIPHighResImage(
  val id: String,
  val effectiveIsoDate: String,
  val modifIsoDate: String,
  val imgSize: Long?,
  val image: ByteArray?,
)
