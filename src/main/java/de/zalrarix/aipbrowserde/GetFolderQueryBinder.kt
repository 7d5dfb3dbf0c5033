/*
 * Binds the folder query's id as the single string parameter of a prepared statement, at index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetFolderQueryBinder(
    private val query: AipdeQueries.GetFolderQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.id)
    }
}
