/*
 * Binds one effective ISO date string as the statement's only parameter.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlPreparedStatement

private class UpdateAllPageGeoInfoEffectiveIsoDateBinder(
  private val effectiveIsoDate: kotlin.String,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    // The date string is bound unchanged.
    statement.bindString(0, effectiveIsoDate)
  }
}
