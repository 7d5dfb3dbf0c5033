/*
 * Reads columns 0 to 4 of the current cursor row by position and hands them to the given mapper.
 * Any NULL column throws NullPointerException.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

internal class PageCursorMapper<T>(private val mapper: (id: String, effectiveIsoDate: String, modifIsoDate: String, headline: String, rotationOffset: Long) -> T) : (SqlCursor) -> T {
  override fun invoke(cursor: SqlCursor): T = mapper(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getString(3)!!,
    cursor.getLong(4)!!
  )
}
