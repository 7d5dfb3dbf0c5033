/*
 * Contract that turns a database file path into an SQLDelight SqlDriver.
 */
package de.zalrarix.aipbrowserde.model.databases

import app.cash.sqldelight.db.SqlDriver

interface DatabaseDriverFactory {
    fun createDatabaseDriver(dbFilePath: String): SqlDriver
}
