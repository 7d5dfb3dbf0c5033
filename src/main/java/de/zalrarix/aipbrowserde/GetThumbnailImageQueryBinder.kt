/*
 * Binds the query's id as the one string parameter of the prepared statement, at index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetThumbnailImageQueryBinder(
    private val query: AipdeQueries.GetThumbnailImageQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.id)
    }
}
