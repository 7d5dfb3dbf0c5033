/*
 * Reads each row's first-column Boolean; a NULL value throws NullPointerException.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.db.SqlCursor

private object IsFolderResolvedMapper : Function1<SqlCursor, Boolean> {
  override fun invoke(cursor: SqlCursor): Boolean = cursor.getBoolean(0)!!
}
