/*
 * Reads columns 0 to 7 of one cursor row by position into the mapper's arguments. A NULL outside
 * columns 1 and 7 throws NullPointerException.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

internal class ReferenceForPageIndexCursorMapper<T>(private val mapper: (refId: String, parentId: String?, childId: String, childIndex: Long, titleDe: String, titleEn: String, isFolder: Boolean, pageIndex: Long?) -> T) : (SqlCursor) -> T {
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
