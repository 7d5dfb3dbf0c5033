/*
 * Binds x and y offsets and then an id, matching the statement's three placeholders.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

private class UpdateDeprecatedHighResImageOffsetBinder(
  private val xOffset: kotlin.Long,
  private val yOffset: kotlin.Long,
  private val id: kotlin.String,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindLong(0, xOffset)
    statement.bindLong(1, yOffset)
    // The id comes last, at index 2, so its placeholder must follow both offsets.
    statement.bindString(2, id)
  }
}
