/*
 * Supplies SQLDelight with a JDBC-backed SQLite driver built from a file path.
 */
package de.zalrarix.aipbrowserde.model.databases.internal

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory

class DatabaseDriverFactoryImpl : DatabaseDriverFactory {
    /**
     * The path is appended to the jdbc:sqlite: prefix, so "data/app.db" becomes
     * "jdbc:sqlite:data/app.db"; each call constructs a separate driver.
     */
    override fun createDatabaseDriver(dbFilePath: String): SqlDriver =
        JdbcSqliteDriver("jdbc:sqlite:$dbFilePath")
}
