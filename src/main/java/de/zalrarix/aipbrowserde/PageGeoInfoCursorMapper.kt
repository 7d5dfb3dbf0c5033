/*
 * Converts one fourteen-column cursor row into T by reading each column by position and calling
 * the supplied mapper with the values in the same order.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

internal class PageGeoInfoCursorMapper<T>(private val mapper: (id: String, name: String, effectiveIsoDate: String, modifIsoDate: String, checksumAlgorithm: String, checksumHexValue: String?, invScale: Long, rotationOffset: Long, pageImgWidth: Long, pageImgHeight: Long, cropMinX: Long, cropMinY: Long, cropMaxX: Long, cropMaxY: Long) -> T) : (SqlCursor) -> T {
  /**
   * Only column 5, the checksum value, may be NULL. A NULL in any other column fails its non-null
   * assertion with NullPointerException, so the query's column order must match these indices.
   */
  override fun invoke(cursor: SqlCursor): T = mapper(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getString(3)!!,
    cursor.getString(4)!!,
    cursor.getString(5),
    cursor.getLong(6)!!,
    cursor.getLong(7)!!,
    cursor.getLong(8)!!,
    cursor.getLong(9)!!,
    cursor.getLong(10)!!,
    cursor.getLong(11)!!,
    cursor.getLong(12)!!,
    cursor.getLong(13)!!
  )
}
