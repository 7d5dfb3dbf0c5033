/*
 * Fills a prepared statement for this query by binding the query's id as its only string
 * parameter, at index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetCurrentLinkForIdQueryBinder(
    private val query: AipdeQueries.GetCurrentLinkForIdQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.id)
    }
}
