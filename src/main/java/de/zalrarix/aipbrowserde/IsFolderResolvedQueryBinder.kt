/*
 * Binds the query's id at index 0, the only parameter of the prepared statement.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class IsFolderResolvedQueryBinder(
    private val query: AipdeQueries.IsFolderResolvedQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.id)
    }
}
