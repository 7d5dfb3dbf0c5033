/*
 * Binds the query's childId as the statement's only string parameter, at index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetReferenceToQueryBinder(
    private val query: AipdeQueries.GetReferenceToQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.childId)
    }
}
