/*
 * Binds the query's id as the single string parameter, at index 0, of the prepared statement.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetPageGeoInfoQueryBinder(
    private val query: AipdeQueries.GetPageGeoInfoQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.id)
    }
}
