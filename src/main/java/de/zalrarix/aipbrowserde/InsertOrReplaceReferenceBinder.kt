/*
 * Holds one reference row, linking a parent to a child at a given position with German and English
 * titles, and binds its eight values to a prepared statement in declaration order.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

private class InsertOrReplaceReferenceBinder(
  private val refId: kotlin.String,
  private val parentId: kotlin.String,
  private val childId: kotlin.String,
  private val childIndex: kotlin.Long,
  private val title_de: kotlin.String,
  private val title_en: kotlin.String,
  private val isFolder: kotlin.Boolean,
  private val pageIndex: kotlin.Long?,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, refId)
    statement.bindString(1, parentId)
    statement.bindString(2, childId)
    statement.bindLong(3, childIndex)
    statement.bindString(4, title_de)
    statement.bindString(5, title_en)
    // The folder flag goes through the driver's boolean binding, not as a raw number.
    statement.bindBoolean(6, isFolder)
    // The page index is nullable, and a null binds SQL NULL at the last index.
    statement.bindLong(7, pageIndex)
  }
}
