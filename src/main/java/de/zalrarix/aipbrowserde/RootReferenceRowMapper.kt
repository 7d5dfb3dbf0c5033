/*
 * Reads cursor columns 0 through 7 of one row and passes them in order to the supplied mapper,
 * which RootReferenceFactory's signature matches.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

class RootReferenceRowMapper<out T : Any>(
  private val mapper: (String, String?, String, Long, String, String, Boolean, Long?) -> T,
) : (SqlCursor) -> T {
  /**
   * Each column except 1 and 7 is forced non-null with !!, so a null there throws
   * NullPointerException.
   */
  override fun invoke(cursor: SqlCursor): T = mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)
  )
}
