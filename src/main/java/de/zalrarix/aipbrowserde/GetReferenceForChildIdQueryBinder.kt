/*
 * Binds the query's childId as the sole string parameter of the prepared statement, at index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetReferenceForChildIdQueryBinder(
    private val query: AipdeQueries.GetReferenceForChildIdQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.childId)
    }
}
