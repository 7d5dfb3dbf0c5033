/*
 * Defines the SQLite schema for an AIPDatabase and the steps that move an older file up to schema
 * version 3, and builds a database object bound to a given driver. Callers reach both through the
 * two extensions on AIPDatabase::class, since the implementing class is private. A new file gets
 * every current table from Schema.create in one pass. An existing file goes through
 * Schema.migrate, which runs migrateInternal in version order and runs caller callbacks at the
 * versions they ask for. All statements go straight to the driver and return QueryResult.Unit, so
 * each one has finished before the next starts.
 */
package de.zalrarix.aipbrowserde.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import de.zalrarix.aipbrowserde.AIPDatabase
import de.zalrarix.aipbrowserde.AipdeQueries
import kotlin.reflect.KClass

/**
 * AIPDatabaseImpl is private, so the schema is reached through AIPDatabase::class instead.
 */
internal val KClass<AIPDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AIPDatabaseImpl.Schema

/**
 * Every query object built here shares the one driver passed in, and so shares its connection and
 * transactions.
 */
internal fun KClass<AIPDatabase>.newInstance(driver: SqlDriver): AIPDatabase = AIPDatabaseImpl(driver)

/**
 * Extending TransacterImpl with the same driver that the queries use lets transactions opened on
 * this object cover the statements those queries run.
 */
private class AIPDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), AIPDatabase {
  // Built once when the object is constructed, so every read of aipdeQueries returns the same
  // query object.
  override val aipdeQueries: AipdeQueries = AipdeQueries(driver)

  // The public modifier does not reach past the private enclosing class, so code outside this file
  // gets the schema only through the schema extension above.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // create() builds the version-3 layout directly, so a new file never runs migrateInternal.
    // Raising this number needs a matching step in migrateInternal.
    override val version: Long
      get() = 3

    // Every table uses IF NOT EXISTS, so calling this on a file that already has a table leaves
    // that table and its columns as they are. AIPPageMetadata is never created here.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Since key is the primary key, each key holds at most one stringValue, and that value may
      // be null.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Property (
          |    key TEXT NOT NULL UNIQUE PRIMARY KEY,
          |    stringValue TEXT
          |)
          """.trimMargin(), 0)
      // Dates are stored as text in the fixed YYYY-MM-DD form, so sorting the strings also sorts
      // the dates, e.g. "2023-02-09" < "2023-11-30". isResolved is an integer because SQLite has
      // no separate boolean type.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AIPFolder (
          |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of the folder
          |    parentId TEXT,                       -- Permanent ID of the parent folder
          |    effectiveIsoDate TEXT NOT NULL,      -- ISO-8601 z.B. "2023-02-09"
          |    isResolved INTEGER NOT NULL -- boolean 0 = false, 1 = true
          |)
          """.trimMargin(), 0)
      // This table has no parent column. A page is placed in the tree only by AIPReference rows
      // whose childId holds its id.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AIPPage (
          |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of the page
          |    effectiveIsoDate TEXT NOT NULL,      -- ISO-8601 z.B. "2023-02-09"
          |    modifIsoDate TEXT NOT NULL,          -- ISO-8601 z.B. "2023-02-09"
          |    headline TEXT NOT NULL,
          |    rotationOffset INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by page id, so a page has at most one thumbnail row. imgSize and image are both
      // nullable, so a row can exist before any image data is stored.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AIPThumbnailImage (
          |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of the page this image belongs to.
          |    imgSize INTEGER,                     -- Size of encoded image data in bytes.
          |    image BLOB                           -- Encoded image data. E.g., PNG, JPEG, ...
          |)
          """.trimMargin(), 0)
      // This table has the same one-row-per-page key as the thumbnails, and it keeps its own dates
      // next to those in AIPPage.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AIPHighResImage (
          |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of the page this image belongs to.
          |    effectiveIsoDate TEXT NOT NULL,      -- ISO-8601 z.B. "2023-02-09"
          |    modifIsoDate TEXT NOT NULL,          -- ISO-8601 z.B. "2023-02-09"
          |    imgSize INTEGER,                     -- Size of encoded image data in bytes.
          |    image BLOB                           -- Encoded image data. E.g., PNG, JPEG, ...
          |)
          """.trimMargin(), 0)
      // Inserts that leave out the offsets get 0, which means no shift. With xOffset -5, a point
      // at xOld 100 maps to xNew 95.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AIPDeprecatedHighResImage (
          |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of the page this image belongs to.
          |    effectiveIsoDate TEXT NOT NULL,      -- ISO-8601 z.B. "2023-02-09"
          |    modifIsoDate TEXT NOT NULL,          -- ISO-8601 z.B. "2023-02-09"
          |    imgSize INTEGER,                     -- Size of encoded image data in bytes.
          |    image BLOB,                          -- Encoded image data. E.g., PNG, JPEG, ...
          |    xOffset INTEGER NOT NULL DEFAULT 0,  -- xNew = xOld + xOffset
          |    yOffset INTEGER NOT NULL DEFAULT 0   -- yNew = yOld + yOffset
          |)
          """.trimMargin(), 0)
      // The key is refId rather than childId, and childId is not unique, so the same folder or
      // page may be referenced from more than one parent. For pages, pageIndex counts across the
      // whole tree, while childIndex counts only inside one parent.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AIPReference (
          |    refId TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of this reference
          |    parentId TEXT,                          -- The id of the folder to which this reference belongs. Must only be null for root folder!
          |    childId TEXT NOT NULL,                  -- The id of the child which is referenced
          |    childIndex INTEGER NOT NULL,            -- ordering 1, 2, ... inside the parent
          |    title_de TEXT NOT NULL,
          |    title_en TEXT NOT NULL,
          |    isFolder INTEGER NOT NULL,   -- boolean 0 = false, 1 = true
          |    pageIndex INTEGER                       -- Only exists for pages but not for folders. 1, 2, ... over all pages
          |)
          """.trimMargin(), 0)
      // Holds one link per folder or page id. A second insert for the same id hits the primary
      // key.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AIPCurrentLink (
          |    id TEXT NOT NULL UNIQUE PRIMARY KEY,    -- Permanent ID of the folder or page this link belongs to.
          |    currentLink TEXT NOT NULL               -- The current link to this folder or page.
          |)
          """.trimMargin(), 0)
      // name is UNIQUE as well as id, so two pages with the same headline-style name cannot both
      // have a row. Because invScale is an integer, the scale can only be 1, 1/2, 1/3 and so on;
      // invScale 4 gives a scale of 0.25.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AIPPageGeoInfo (
          |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- The permanent page ID of the corresponding page.
          |    name TEXT NOT NULL UNIQUE,           -- By convention the headline of the page.
          |    effectiveIsoDate TEXT NOT NULL,      -- Of corresponding page.
          |    modifIsoDate TEXT NOT NULL,          -- Of corresponding page.
          |    checksumAlgorithm TEXT NOT NULL,     -- Of corresponding high-res image.
          |    checksumHexValue TEXT,               -- Of corresponding high-res image.
          |    invScale INTEGER NOT NULL,           -- Inverse scale (scale = 1/invScale).
          |    rotationOffset INTEGER NOT NULL,     -- Rotation offset with respect to the original page.
          |    pageImgWidth INTEGER NOT NULL,       -- Page width after the rotation offset is applied. E.g., 4096
          |    pageImgHeight INTEGER NOT NULL,      -- Page height after the rotation offset is applied. E.g., 1945
          |    cropMinX INTEGER NOT NULL,           -- Upper left corner
          |    cropMinY INTEGER NOT NULL,           -- "
          |    cropMaxX INTEGER NOT NULL,           -- Lower right corner
          |    cropMaxY INTEGER NOT NULL            -- "
          |)
          """.trimMargin(), 0)
      // With AUTOINCREMENT, SQLite never hands out an id again after its row is deleted.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AIPGeoRefPointTuple (
          |    id INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT,
          |    permPageId TEXT NOT NULL,        -- The permanent page ID of the corresponding page.
          |    longitude REAL NOT NULL,         -- The longitude in decimal degrees.
          |    latitude REAL NOT NULL,          -- the latitude in decimal degrees.
          |    x REAL NOT NULL,                 -- The x coordinate value relative to the crop rectangle.
          |    y REAL NOT NULL                  -- The y coordinate value relative to the crop rectangle.
          |)
          """.trimMargin(), 0)
      // The schema is typed as QueryResult.Value<Unit>, so the work is already done by the time
      // this synchronous Unit result is returned.
      return QueryResult.Unit
    }

    // A step runs when oldVersion is at or below its base version and newVersion is above it. From
    // 1 to 3 both steps run in order, from 1 to 2 only the first, and from 2 to 3 only the second.
    // Asking for the same version twice, e.g. 3 to 3, runs nothing.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long
    ): QueryResult.Value<Unit> {
      // Each step has two checks, on the start and on the target version, so a run that starts
      // inside a step's range skips that step and a run that stops short of a step's target never
      // reaches it.
      if (oldVersion <= 1) {
        if (newVersion > 1) {
          // This table gets a permId column here. The version-3 step copies permId into id and
          // then drops it.
          driver.execute(null, """
              |CREATE TABLE IF NOT EXISTS AIPDeprecatedHighResImage (
              |    id TEXT NOT NULL UNIQUE PRIMARY KEY,
              |    permId TEXT NOT NULL,               -- Permanent ID of the page this image belongs to.
              |    effectiveIsoDate TEXT NOT NULL,     -- ISO-8601 z.B. "2023-02-09"
              |    modifIsoDate TEXT NOT NULL,         -- ISO-8601 z.B. "2023-02-09"
              |    imgSize INTEGER,                    -- Size of encoded image data in bytes.
              |    image BLOB,                         -- Encoded image data. E.g., PNG, JPEG, ...
              |    xOffset INTEGER NOT NULL DEFAULT 0, -- xNew = xOld + xOffset
              |    yOffset INTEGER NOT NULL DEFAULT 0  -- yNew = yOld + yOffset
              |)
              """.trimMargin(), 0)
          // AIPPageMetadata exists only in the version-2 layout. The version-3 step drops it
          // again, and create() never builds it.
          driver.execute(null, """
              |CREATE TABLE IF NOT EXISTS AIPPageMetadata (
              |    id TEXT NOT NULL UNIQUE PRIMARY KEY,
              |    aipType TEXT NOT NULL,
              |    permId TEXT NOT NULL UNIQUE,
              |    effectiveIsoDate TEXT NOT NULL,  -- ISO-8601 z.B. "2023-02-09"
              |    modifIsoDate TEXT NOT NULL,      -- ISO-8601 z.B. "2023-02-09"
              |    headline TEXT NOT NULL
              |)
              """.trimMargin(), 0)
        }
      }
      // This step ends with VACUUM, which SQLite refuses to run while a transaction is open, so
      // any migration that reaches version 3 has to run outside a transaction.
      if (oldVersion <= 2) {
        if (newVersion > 2) {
          // These tables are dropped and built again empty, so their rows are lost.
          // AIPHighResImage, AIPDeprecatedHighResImage, AIPCurrentLink and Property are not
          // dropped and keep their rows.
          driver.execute(null, "DROP TABLE IF EXISTS AIPLowResImage", 0)
          // Each DROP uses IF EXISTS, so a table that a given file never had is skipped and does
          // not stop the step.
          driver.execute(null, "DROP TABLE IF EXISTS AIPFolder", 0)
          driver.execute(null, "DROP TABLE IF EXISTS AIPPage", 0)
          driver.execute(null, "DROP TABLE IF EXISTS AIPThumbnailImage", 0)
          driver.execute(null, "DROP TABLE IF EXISTS AIPReference", 0)
          driver.execute(null, "DROP TABLE IF EXISTS AIPPageGeoInfo", 0)
          driver.execute(null, "DROP TABLE IF EXISTS AIPGeoRefPointTuple", 0)
          // AIPAerodrome and AIPLowResImage are not created anywhere in this schema. They are only
          // dropped here, in case a file still has them.
          driver.execute(null, "DROP TABLE IF EXISTS AIPAerodrome", 0)
          driver.execute(null, "DROP TABLE IF EXISTS AIPPageMetadata", 0)
          // The recreated tables use the same definitions as in create(). A change to one of these
          // tables in create() has to be repeated here, or a migrated file and a new file will end
          // up with different layouts.
          driver.execute(null, """
              |CREATE TABLE IF NOT EXISTS AIPFolder (
              |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of the folder
              |    parentId TEXT,                       -- Permanent ID of the parent folder
              |    effectiveIsoDate TEXT NOT NULL,      -- ISO-8601 z.B. "2023-02-09"
              |    isResolved INTEGER NOT NULL -- boolean 0 = false, 1 = true
              |)
              """.trimMargin(), 0)
          driver.execute(null, """
              |CREATE TABLE IF NOT EXISTS AIPPage (
              |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of the page
              |    effectiveIsoDate TEXT NOT NULL,      -- ISO-8601 z.B. "2023-02-09"
              |    modifIsoDate TEXT NOT NULL,          -- ISO-8601 z.B. "2023-02-09"
              |    headline TEXT NOT NULL,
              |    rotationOffset INTEGER NOT NULL
              |)
              """.trimMargin(), 0)
          driver.execute(null, """
              |CREATE TABLE IF NOT EXISTS AIPThumbnailImage (
              |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of the page this image belongs to.
              |    imgSize INTEGER,                     -- Size of encoded image data in bytes.
              |    image BLOB                           -- Encoded image data. E.g., PNG, JPEG, ...
              |)
              """.trimMargin(), 0)
          // The tree is rebuilt empty here, so after this step no folder or page can be reached
          // through AIPReference until new rows are written.
          driver.execute(null, """
              |CREATE TABLE IF NOT EXISTS AIPReference (
              |    refId TEXT NOT NULL UNIQUE PRIMARY KEY, -- Permanent ID of this reference
              |    parentId TEXT,                          -- The id of the folder to which this reference belongs. Must only be null for root folder!
              |    childId TEXT NOT NULL,                  -- The id of the child which is referenced
              |    childIndex INTEGER NOT NULL,            -- ordering 1, 2, ... inside the parent
              |    title_de TEXT NOT NULL,
              |    title_en TEXT NOT NULL,
              |    isFolder INTEGER NOT NULL,   -- boolean 0 = false, 1 = true
              |    pageIndex INTEGER                       -- Only exists for pages but not for folders. 1, 2, ... over all pages
              |)
              """.trimMargin(), 0)
          // This is a no-op when AIPCurrentLink already exists.
          driver.execute(null, """
              |CREATE TABLE IF NOT EXISTS AIPCurrentLink (
              |    id TEXT NOT NULL UNIQUE PRIMARY KEY,    -- Permanent ID of the folder or page this link belongs to.
              |    currentLink TEXT NOT NULL               -- The current link to this folder or page.
              |)
              """.trimMargin(), 0)
          driver.execute(null, """
              |CREATE TABLE IF NOT EXISTS AIPPageGeoInfo (
              |    id TEXT NOT NULL UNIQUE PRIMARY KEY, -- The permanent page ID of the corresponding page.
              |    name TEXT NOT NULL UNIQUE,           -- By convention the headline of the page.
              |    effectiveIsoDate TEXT NOT NULL,      -- Of corresponding page.
              |    modifIsoDate TEXT NOT NULL,          -- Of corresponding page.
              |    checksumAlgorithm TEXT NOT NULL,     -- Of corresponding high-res image.
              |    checksumHexValue TEXT,               -- Of corresponding high-res image.
              |    invScale INTEGER NOT NULL,           -- Inverse scale (scale = 1/invScale).
              |    rotationOffset INTEGER NOT NULL,     -- Rotation offset with respect to the original page.
              |    pageImgWidth INTEGER NOT NULL,       -- Page width after the rotation offset is applied. E.g., 4096
              |    pageImgHeight INTEGER NOT NULL,      -- Page height after the rotation offset is applied. E.g., 1945
              |    cropMinX INTEGER NOT NULL,           -- Upper left corner
              |    cropMinY INTEGER NOT NULL,           -- "
              |    cropMaxX INTEGER NOT NULL,           -- Lower right corner
              |    cropMaxY INTEGER NOT NULL            -- "
              |)
              """.trimMargin(), 0)
          // Dropping an AUTOINCREMENT table also removes its counter in sqlite_sequence, so ids in
          // the rebuilt table start again from 1.
          driver.execute(null, """
              |CREATE TABLE IF NOT EXISTS AIPGeoRefPointTuple (
              |    id INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT,
              |    permPageId TEXT NOT NULL,        -- The permanent page ID of the corresponding page.
              |    longitude REAL NOT NULL,         -- The longitude in decimal degrees.
              |    latitude REAL NOT NULL,          -- the latitude in decimal degrees.
              |    x REAL NOT NULL,                 -- The x coordinate value relative to the crop rectangle.
              |    y REAL NOT NULL                  -- The y coordinate value relative to the crop rectangle.
              |)
              """.trimMargin(), 0)
          // The copy must come before the DROP COLUMN that follows, or the permId values are lost.
          // Since id is the primary key, two rows with the same permId make this UPDATE fail.
          driver.execute(null, "UPDATE AIPHighResImage SET id = permId", 0)
          // This step requires AIPHighResImage to already have a permId column. If it does not,
          // the UPDATE above fails and so does this drop.
          driver.execute(null, "ALTER TABLE AIPHighResImage DROP COLUMN permId", 0)
          // A table built by create() has no permId column. Only a file that went through the
          // version-2 layout has the column this copy reads.
          driver.execute(null, "UPDATE AIPDeprecatedHighResImage SET id = permId", 0)
          // Dropping the column leaves the table with the same columns that create() gives a new
          // file.
          driver.execute(null, "ALTER TABLE AIPDeprecatedHighResImage DROP COLUMN permId", 0)
          // Rebuilds the file so the space from the dropped tables and columns is given back.
          driver.execute(null, "VACUUM", 0)
        }
      }
      // When neither step applies, e.g. going from 3 to 3 or from 4 to 5, nothing is executed and
      // Unit is returned.
      return QueryResult.Unit
    }

    // Callbacks with afterVersion in [oldVersion, newVersion) run in ascending order, each once
    // the schema has reached afterVersion + 1. For example, going from 1 to 3 with one callback at
    // afterVersion 1 runs migrateInternal(1, 2), then the callback, then migrateInternal(2, 3).
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion
    ): QueryResult.Value<Unit> {
      // lastVersion starts at oldVersion and only ever moves forward to afterVersion + 1 of each
      // callback that has run. Callbacks outside the range are dropped first: going from 1 to 3, a
      // callback at afterVersion 3 never runs, because until excludes newVersion.
      var lastVersion = oldVersion
      callbacks
        .filter { it.afterVersion in oldVersion until newVersion }
        .sortedBy { it.afterVersion }
        .forEach { callback ->
          migrateInternal(driver, lastVersion, callback.afterVersion + 1)
          // The block gets the same driver, so any statements it runs see the schema exactly as it
          // stands at version afterVersion + 1.
          callback.block(driver)
          // lastVersion now names the version the schema has reached, which is the next starting
          // point.
          lastVersion = callback.afterVersion + 1
        }
      // This covers the steps after the last callback, or the whole range when no callback
      // applies.
      if (lastVersion < newVersion) {
        // With no callbacks, 1 to 3 becomes the single call migrateInternal(1, 3), which runs both
        // steps. With one callback at afterVersion 2, migrateInternal(1, 3) runs before it and
        // lastVersion becomes 3, so this call is skipped.
        migrateInternal(driver, lastVersion, newVersion)
      }
      // Every statement, including those in callbacks, has already run on the driver by the time
      // this returns.
      return QueryResult.Unit
    }
  }
}
