/*
 * Binds a resolved flag and an id to a prepared statement.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class UpdateFolderIsResolvedBinder(
    private val isResolved: Boolean,
    private val id: String
) : (SqlPreparedStatement) -> Unit {
    override
        fun invoke(statement: SqlPreparedStatement) {
        // Index 0 takes the flag and index 1 the id, so the statement's parameters must follow
        // that order.
        statement.bindBoolean(0, isResolved)
        statement.bindString(1, id)
    }
}
