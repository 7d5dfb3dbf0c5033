/*
 * Binds id, two ISO date strings, image size and image bytes, in that order, to a prepared
 * statement at indexes 0 through 4.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

class DeprecatedHighResImageStatementBinder(
  private val id: String?,
  private val effectiveIsoDate: String?,
  private val modifIsoDate: String?,
  private val imgSize: Long?,
  private val image: ByteArray?,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement): Unit {
    statement.bindString(0, id)
    statement.bindString(1, effectiveIsoDate)
    statement.bindString(2, modifIsoDate)
    // Size and bytes are bound separately, so nothing here checks that imgSize equals image.size.
    statement.bindLong(3, imgSize)
    statement.bindBytes(4, image)
  }
}
