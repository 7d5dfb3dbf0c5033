/*
 * Reads eight positional columns of one cursor row and gives them to the mapper. Column 6 is read
 * as a Boolean, and only columns 1 and 7 may be NULL.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

internal class ReferenceForMaxPageIndexCursorMapper<T>(private val mapper: (refId: String, parentId: String?, childId: String, childIndex: Long, titleDe: String, titleEn: String, isFolder: Boolean, pageIndex: Long?) -> T) : (SqlCursor) -> T {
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
