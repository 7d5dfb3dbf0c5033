/*
 * Binds the query's id into the statement's first parameter slot, zero-based index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetPageQueryBinder(
    private val query: AipdeQueries.GetPageQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.id)
    }
}
