/*
 * Reads one SQL cursor row by column position into five values and gives them to the supplied
 * mapper to build T.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

internal class HighResImageCursorMapper<T>(private val mapper: (id: String, effectiveIsoDate: String, modifIsoDate: String, imgSize: Long?, image: ByteArray?) -> T) : (SqlCursor) -> T {
  /**
   * Columns 0 to 2 must hold non-null text, and a NULL there throws NullPointerException; size and
   * image may be null.
   */
  override fun invoke(cursor: SqlCursor): T = mapper(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getLong(3),
    cursor.getBytes(4)
  )
}
