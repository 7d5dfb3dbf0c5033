/*
 * Binds a folder's id, parent id and effective ISO date as nullable strings, then its resolved
 * flag, to a prepared statement.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

class FolderStatementBinder(
  private val id: String?,
  private val parentId: String?,
  private val effectiveIsoDate: String?,
  private val isResolved: Boolean,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement): Unit {
    statement.bindString(0, id)
    statement.bindString(1, parentId)
    statement.bindString(2, effectiveIsoDate)
    // isResolved is non-null, so index 3 is never bound to null.
    statement.bindBoolean(3, isResolved)
  }
}
