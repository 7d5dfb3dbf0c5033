/*
 * Binds the query's id as the sole string parameter of the prepared statement, at index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetHighResImageQueryBinder(
    private val query: AipdeQueries.GetHighResImageQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.id)
    }
}
