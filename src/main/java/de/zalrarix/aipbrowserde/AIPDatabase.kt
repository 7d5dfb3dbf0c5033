/*
 * Database interface that exposes aipdeQueries and inherits Transacter; its companion gets the
 * schema and new instances from the schema and newInstance helpers on AIPDatabase::class.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import de.zalrarix.aipbrowserde.shared.newInstance
import de.zalrarix.aipbrowserde.shared.schema

interface AIPDatabase : Transacter {
  val aipdeQueries: AipdeQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AIPDatabase::class.schema

    /**
     * invoke lets callers write AIPDatabase(driver) to get an instance bound to that driver.
     */
    operator fun invoke(driver: SqlDriver): AIPDatabase = AIPDatabase::class.newInstance(
        driver)
  }
}
