/*
 * Converts the current cursor row into a T by reading fourteen columns in order, five strings, one
 * nullable string and eight longs, and passing them to the mapper.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

internal class GetAllPageGeoInfosCursorMapper<out T : Any>(
    private val mapper: kotlin.Function14<kotlin.String, kotlin.String, kotlin.String, kotlin.String, kotlin.String, kotlin.String?, kotlin.Long, kotlin.Long, kotlin.Long, kotlin.Long, kotlin.Long, kotlin.Long, kotlin.Long, kotlin.Long, T>,
) : Function1<SqlCursor, T> {
    /**
     * Only column 5 may be null; every other column is forced with !!, so a null there throws
     * NullPointerException before the mapper runs.
     */
    override operator fun invoke(cursor: SqlCursor): T = mapper(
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
