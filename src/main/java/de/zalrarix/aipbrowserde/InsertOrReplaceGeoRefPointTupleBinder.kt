/*
 * Packs one geo reference point row (page id, longitude, latitude, x, y) and writes it into a
 * prepared statement's parameters when invoked.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

private class InsertOrReplaceGeoRefPointTupleBinder(
  private val id: kotlin.Long?,
  private val permPageId: kotlin.String,
  private val longitude: kotlin.Double,
  private val latitude: kotlin.Double,
  private val x: kotlin.Double,
  private val y: kotlin.Double,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    // Indices run from 0 in the order of the statement's placeholders; a null id is bound as SQL
    // NULL.
    statement.bindLong(0, id)
    statement.bindString(1, permPageId)
    statement.bindDouble(2, longitude)
    statement.bindDouble(3, latitude)
    statement.bindDouble(4, x)
    statement.bindDouble(5, y)
  }
}
