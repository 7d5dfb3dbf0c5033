/*
 * Holds one high-resolution image row's values and, when invoked with a prepared statement, binds
 * them as insert-or-replace parameters: three strings, an optional size, then the raw image bytes.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

private class InsertOrReplaceHighResImageBinder(
  private val id: kotlin.String,
  private val effectiveIsoDate: kotlin.String,
  private val modifIsoDate: kotlin.String,
  private val imgSize: kotlin.Long?,
  private val image: kotlin.ByteArray,
) : Function1<SqlPreparedStatement, Unit> {
  /**
   * Indices 0 to 4 follow the statement's placeholder order. A null imgSize binds SQL NULL.
   */
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, id)
    // Both dates are plain strings, so swapping these two lines compiles but stores each date in
    // the other's column.
    statement.bindString(1, effectiveIsoDate)
    statement.bindString(2, modifIsoDate)
    statement.bindLong(3, imgSize)
    statement.bindBytes(4, image)
  }
}
