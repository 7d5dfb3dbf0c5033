/*
 * Binds the query's parentId and then its childIndex, in that order, into a prepared statement.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetFolderChildIdForChildIndexQueryBinder(
    private val query: AipdeQueries.GetFolderChildIdForChildIndexQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.parentId)
        // childIndex is numeric, so it goes through bindLong at index 1.
        statement.bindLong(1, query.childIndex)
    }
}
