/*
 * Binds an id and a current link, either of which may be null, to a SQLDelight prepared statement.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

class CurrentLinkStatementBinder(
  private val id: String?,
  private val currentLink: String?,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement): Unit {
    // Indexes start at zero, so id goes first and link second.
    statement.bindString(0, id)
    statement.bindString(1, currentLink)
  }
}
