/*
 * Binds permPageId, fixed at construction, to parameter index 0 of a SQLDelight prepared statement
 * on each invocation.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class DeletePageGeoRefPointTuplesBinder(
    private val permPageId: String,
) : Function1<SqlPreparedStatement, kotlin.Unit> {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, permPageId)
    }
}
