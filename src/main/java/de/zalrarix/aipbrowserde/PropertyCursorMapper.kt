/*
 * Maps a cursor row to T from a non-null key in column 0 and a nullable value in column 1.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

internal class PropertyCursorMapper<T>(private val mapper: (key: String, stringValue: String?) -> T) : (SqlCursor) -> T {
  override fun invoke(cursor: SqlCursor): T = mapper(
    cursor.getString(0)!!,
    cursor.getString(1)
  )
}
