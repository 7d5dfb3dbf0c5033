/*
 * Holds one page's geo-reference metadata and, when invoked with a prepared statement, binds every
 * value as insert-or-replace parameters. Identifiers, dates and the checksum bind as strings, then
 * scale, rotation, image size and crop box bind as Longs. Nothing is checked or converted here, so
 * values pass through as given.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

private class InsertOrReplacePageGeoInfoBinder(
  private val id: kotlin.String,
  private val name: kotlin.String,
  private val effectiveIsoDate: kotlin.String,
  private val modifIsoDate: kotlin.String,
  private val checksumAlgorithm: kotlin.String,
  private val checksumHexValue: kotlin.String,
  private val invScale: kotlin.Long,
  private val rotationOffset: kotlin.Long,
  private val pageImgWidth: kotlin.Long,
  private val pageImgHeight: kotlin.Long,
  private val cropMinX: kotlin.Long,
  private val cropMinY: kotlin.Long,
  private val cropMaxX: kotlin.Long,
  private val cropMaxY: kotlin.Long,
) : Function1<SqlPreparedStatement, Unit> {
  /**
   * Fourteen parameters bind at indices 0 to 13. The size and crop values are all Longs, so a
   * misordered bind compiles but writes wrong values.
   */
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, id)
    statement.bindString(1, name)
    statement.bindString(2, effectiveIsoDate)
    statement.bindString(3, modifIsoDate)
    // The checksum is split into an algorithm name and its hex text, and both bind as strings in
    // that order.
    statement.bindString(4, checksumAlgorithm)
    statement.bindString(5, checksumHexValue)
    statement.bindLong(6, invScale)
    statement.bindLong(7, rotationOffset)
    statement.bindLong(8, pageImgWidth)
    statement.bindLong(9, pageImgHeight)
    // The crop corners bind as min X, min Y, max X, max Y, so min and max are not paired per axis.
    statement.bindLong(10, cropMinX)
    statement.bindLong(11, cropMinY)
    statement.bindLong(12, cropMaxX)
    statement.bindLong(13, cropMaxY)
  }
}
