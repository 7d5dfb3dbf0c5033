/*
 * Binds a Long rotation offset and an id to a prepared statement.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

internal class UpdatePageRotationBinder(
    private val rotationOffset: Long,
    private val id: String
) : (SqlPreparedStatement) -> Unit {
    override
        fun invoke(statement: SqlPreparedStatement) {
        // Index 0 takes the offset and index 1 the id, matching the statement's parameter order.
        statement.bindLong(0, rotationOffset)
        statement.bindString(1, id)
    }
}
