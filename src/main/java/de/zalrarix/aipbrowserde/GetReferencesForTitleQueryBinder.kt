/*
 * Binds two string parameters from the query into the statement, title_en at index 0 and then
 * title_de at index 1.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetReferencesForTitleQueryBinder(
    private val query: AipdeQueries.GetReferencesForTitleQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindString(0, query.title_en)
        statement.bindString(1, query.title_de)
    }
}
