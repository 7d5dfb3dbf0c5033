/*
 * Binds the query's pageIndex at index 0; the value is numeric, so bindLong is used instead of
 * bindString.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetReferenceForPageIndexQueryBinder(
    private val query: AipdeQueries.GetReferenceForPageIndexQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindLong(0, query.pageIndex)
    }
}
