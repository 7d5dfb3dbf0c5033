/*
 * Binds the property query's key as the statement's one string parameter, at index 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetPropertyQueryBinder(
    private val query: AipdeQueries.GetPropertyQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.key)
    }
}
