/*
 * Turns the current cursor row into a T by reading four columns in order and handing them to the
 * mapper.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

internal class GetAllFoldersCursorMapper<out T : Any>(
    private val mapper: kotlin.Function4<kotlin.String, kotlin.String?, kotlin.String, kotlin.Boolean, T>,
) : Function1<SqlCursor, T> {
    /**
     * Column 1 may be null, but a null in column 0, 2 or 3 throws NullPointerException through !!.
     */
    override operator fun invoke(cursor: SqlCursor): T = mapper(
        cursor.getString(0)!!,
        cursor.getString(1),
        cursor.getString(2)!!,
        cursor.getBoolean(3)!!
    )
}
