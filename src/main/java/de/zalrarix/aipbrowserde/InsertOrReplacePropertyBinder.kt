/*
 * Binds a key and its string value to a statement's first two parameters.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

private class InsertOrReplacePropertyBinder(
  private val key: kotlin.String,
  private val stringValue: kotlin.String,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    // The key always goes to index 0 and the value to index 1.
    statement.bindString(0, key)
    statement.bindString(1, stringValue)
  }
}
