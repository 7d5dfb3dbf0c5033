/*
 * Fills a prepared statement for this query by binding the query's id as its only string
 * parameter, at index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetDeprecatedHighResImageQueryBinder(
    private val query: AipdeQueries.GetDeprecatedHighResImageQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.id)
    }
}
