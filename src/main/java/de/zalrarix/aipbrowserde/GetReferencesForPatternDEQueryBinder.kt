package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetReferencesForPatternDEQueryBinder(
    private val query: AipdeQueries.GetReferencesForPatternDEQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        // title_de goes first and limit second as a Long, matching the SQL order.
        statement.bindString(0, query.title_de)
        statement.bindLong(1, query.limit)
    }
}
