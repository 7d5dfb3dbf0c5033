/*
 * Turns the current cursor row into a T by reading string columns 0 to 2 and passing them to the
 * mapper; any null column throws NullPointerException.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

internal class GetAllGeoInfosWhichNeedUpdatesCursorMapper<out T : Any>(
    private val mapper: kotlin.Function3<kotlin.String, kotlin.String, kotlin.String, T>,
) : Function1<SqlCursor, T> {
    override operator fun invoke(cursor: SqlCursor): T = mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!
    )
}
