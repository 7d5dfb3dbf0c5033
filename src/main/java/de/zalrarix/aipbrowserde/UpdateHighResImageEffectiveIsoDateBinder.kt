/*
 * Binds an effective ISO date string and an id to a prepared statement.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class UpdateHighResImageEffectiveIsoDateBinder(
    private val effectiveIsoDate: String,
    private val id: String
) : (SqlPreparedStatement) -> Unit {
    override
        fun invoke(statement: SqlPreparedStatement) {
        // Index 0 takes the date and index 1 the id, so the statement's parameters must follow
        // that order.
        statement.bindString(0, effectiveIsoDate)
        statement.bindString(1, id)
    }
}
