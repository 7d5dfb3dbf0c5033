/*
 * Holds the values of one page row and binds them, in fixed order, to a prepared statement's five
 * parameters when invoked.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

private class InsertOrReplacePageBinder(
  private val id: kotlin.String,
  private val effectiveIsoDate: kotlin.String,
  private val modifIsoDate: kotlin.String,
  private val headline: kotlin.String,
  private val rotationOffset: kotlin.Long,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, id)
    // Both dates are bound as plain strings, and nothing here checks their format.
    statement.bindString(1, effectiveIsoDate)
    statement.bindString(2, modifIsoDate)
    statement.bindString(3, headline)
    statement.bindLong(4, rotationOffset)
  }
}
