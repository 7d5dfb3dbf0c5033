/*
 * Binds a thumbnail's id, optional size and raw image bytes to three statement parameters.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

private class InsertOrReplaceThumbnailImageBinder(
  private val id: kotlin.String,
  private val imgSize: kotlin.Long?,
  private val image: kotlin.ByteArray,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, id)
    // A null size is bound as SQL NULL, and the bytes follow it.
    statement.bindLong(1, imgSize)
    statement.bindBytes(2, image)
  }
}
