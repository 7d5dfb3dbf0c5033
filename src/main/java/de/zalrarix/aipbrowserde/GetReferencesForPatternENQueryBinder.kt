package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class GetReferencesForPatternENQueryBinder(
    private val query: AipdeQueries.GetReferencesForPatternENQuery<*>,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        // title_en binds before limit; swapping the indices would mismatch the parameter types.
        statement.bindString(0, query.title_en)
        statement.bindLong(1, query.limit)
    }
}
