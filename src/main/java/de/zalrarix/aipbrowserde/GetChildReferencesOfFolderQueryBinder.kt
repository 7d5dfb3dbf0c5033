/*
 * Fills a prepared statement for this query by binding the query's parentId as its only string
 * parameter, at zero-based index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetChildReferencesOfFolderQueryBinder(
    private val query: AipdeQueries.GetChildReferencesOfFolderQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.parentId)
    }
}
