/*
 * Reads id, size and image from cursor columns 0 to 2 and passes them to the mapper.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

class ThumbnailImageRowMapper<out T : Any>(
  private val mapper: (String, Long?, ByteArray?) -> T,
) : (SqlCursor) -> T {
  /**
   * Only the id is forced non-null, so a null id throws.
   */
  override fun invoke(cursor: SqlCursor): T = mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getBytes(2)
  )
}
