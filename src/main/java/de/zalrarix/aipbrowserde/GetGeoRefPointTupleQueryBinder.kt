/*
 * Binds the query's permPageId at index 0 as the only parameter of the prepared statement.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetGeoRefPointTupleQueryBinder(
    private val query: AipdeQueries.GetGeoRefPointTupleQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.permPageId)
    }
}
