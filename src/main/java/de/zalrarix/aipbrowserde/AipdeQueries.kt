/*
 * Wraps a SQLDelight SqlDriver with typed reads and writes over a SQLite schema of properties,
 * folders, references, pages, images, current links and page geo data. Each read builds a lazy
 * Query whose mapper turns each cursor row into typed values by column position, either into a
 * caller's lambda or into a row class constructor. Reads without parameters use the library's
 * Query factory with fixed SQL. Reads with parameters use inner Query subclasses that keep the
 * arguments and bind them each time the query runs. Each write, except vacuum, runs its SQL and
 * then calls notifyQueries with the changed table names, so queries listening on those tables can
 * run again; booleans are stored as 1 or 0.
 */
package de.zalrarix.aipbrowserde

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The TransacterImpl base class supplies transactions and notifyQueries, and holds the driver that
 * every query and write in this class shares.
 */
public class AipdeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Nothing is read here: the returned Query runs the SQL only when executed, and then calls the
   * mapper once per row. Column 0 is read with !!, so a null key in a row would throw a
   * NullPointerException, while stringValue may be null.
   */
  public fun <T : Any> getProperty(key: String, mapper: (
    key: String,
    stringValue: String?,
  ) -> T): Query<T> = GetPropertyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  /**
   * Passes the Property constructor as the mapper, so its parameter order must match the column
   * order (key, stringValue).
   */
  public fun getProperty(key: String): Query<Property> = getProperty(key, ::Property)

  /**
   * The factory arguments are the statement id, the tables to listen on, the driver, the file and
   * query labels, and the SQL. Because the SQL is SELECT *, the cursor positions follow the
   * Property table's column order.
   */
  public fun <T : Any> getAllProperties(mapper: (
    key: String,
    stringValue: String?,
  ) -> T): Query<T> = Query(-433613012, arrayOf("Property"), driver, "aipde.sq", "getAllProperties", "SELECT * FROM Property") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun getAllProperties(): Query<Property> = getAllProperties(::Property)

  /**
   * isResolved is read as a Long and is true only when it equals 1L. Any other stored number, such
   * as 0 or 2, maps to false. A null would throw because of the !!.
   */
  public fun <T : Any> getFolder(id: String, mapper: (
    id: String,
    parentId: String?,
    effectiveIsoDate: String,
    isResolved: Boolean,
  ) -> T): Query<T> = GetFolderQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!! == 1L
    )
  }

  /**
   * Uses AIPFolder's constructor, whose parameters must follow the order id, parentId,
   * effectiveIsoDate, isResolved.
   */
  public fun getFolder(id: String): Query<AIPFolder> = getFolder(id, ::AIPFolder)

  /**
   * Lists every folder row with the same column mapping as getFolder, and listens on AIPFolder.
   */
  public fun <T : Any> getAllFolders(mapper: (
    id: String,
    parentId: String?,
    effectiveIsoDate: String,
    isResolved: Boolean,
  ) -> T): Query<T> = Query(-504606100, arrayOf("AIPFolder"), driver, "aipde.sq", "getAllFolders", "SELECT * FROM AIPFolder") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!! == 1L
    )
  }

  public fun getAllFolders(): Query<AIPFolder> = getAllFolders(::AIPFolder)

  /**
   * Selects only the isResolved column, so the mapper reads position 0. An unknown id gives an
   * empty result, not false.
   */
  public fun isFolderResolved(id: String): Query<Boolean> = IsFolderResolvedQuery(id) { cursor ->
    cursor.getLong(0)!! == 1L
  }

  /**
   * There are eight columns. parentId and pageIndex are read without !! and stay null when SQL
   * NULL, and isFolder maps to true only for 1L. The same mapping is repeated in every
   * AIPReference read below.
   */
  public fun <T : Any> getAllReferences(mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?,
  ) -> T): Query<T> = Query(1877390465, arrayOf("AIPReference"), driver, "aipde.sq", "getAllReferences", "SELECT * FROM AIPReference") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  /**
   * Uses AIPReference's constructor in the eight-column order shown in the mapper above.
   */
  public fun getAllReferences(): Query<AIPReference> = getAllReferences(::AIPReference)

  /**
   * Root references are the rows whose parentId IS NULL. If several such rows exist, all of them
   * are returned, so a caller expecting exactly one row gets an error from single-row execution.
   */
  public fun <T : Any> getRootReference(mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?,
  ) -> T): Query<T> = Query(1150502401, arrayOf("AIPReference"), driver, "aipde.sq", "getRootReference", "SELECT * FROM AIPReference WHERE parentId IS NULL") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  public fun getRootReference(): Query<AIPReference> = getRootReference(::AIPReference)

  /**
   * The SQL uses "childId IS ?". For a non-null childId this matches the same rows as "=", which
   * is what getReferenceForChildId uses.
   */
  public fun <T : Any> getReferenceTo(childId: String, mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?,
  ) -> T): Query<T> = GetReferenceToQuery(childId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  public fun getReferenceTo(childId: String): Query<AIPReference> = getReferenceTo(childId, ::AIPReference)

  /**
   * Both columns are read with !!, so a row holding NULL in either one would throw when mapped.
   */
  public fun <T : Any> getCurrentLinkForId(id: String, mapper: (
    id: String,
    currentLink: String,
  ) -> T): Query<T> = GetCurrentLinkForIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getCurrentLinkForId(id: String): Query<AIPCurrentLink> = getCurrentLinkForId(id, ::AIPCurrentLink)

  /**
   * A null parentId selects the top-level references. Rows come back sorted by childIndex
   * ascending, so the caller gets the folder's children in display order.
   */
  public fun <T : Any> getChildReferencesOfFolder(parentId: String?, mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?,
  ) -> T): Query<T> = GetChildReferencesOfFolderQuery(parentId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  public fun getChildReferencesOfFolder(parentId: String?): Query<AIPReference> =
      getChildReferencesOfFolder(parentId, ::AIPReference)

  /**
   * The title is passed unchanged as the LIKE pattern, so the caller must supply any % or _
   * wildcards. For example, "%Flug%" matches every German title containing Flug. SQLite's LIKE
   * ignores case only for ASCII letters. Results are sorted by refId and capped at limit rows; in
   * SQLite a negative LIMIT means no cap.
   */
  public fun <T : Any> getReferencesForPatternDE(
    title_de: String,
    limit: Long,
    mapper: (
      refId: String,
      parentId: String?,
      childId: String,
      childIndex: Long,
      title_de: String,
      title_en: String,
      isFolder: Boolean,
      pageIndex: Long?,
    ) -> T
  ): Query<T> = GetReferencesForPatternDEQuery(title_de, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  /**
   * Returns AIPReference rows for a German-title LIKE pattern, capped at limit.
   */
  public fun getReferencesForPatternDE(title_de: String, limit: Long): Query<AIPReference> =
      getReferencesForPatternDE(title_de, limit, ::AIPReference)

  /**
   * This is the English-title counterpart of getReferencesForPatternDE, with the same wildcard,
   * ordering and limit rules applied to title_en.
   */
  public fun <T : Any> getReferencesForPatternEN(
    title_en: String,
    limit: Long,
    mapper: (
      refId: String,
      parentId: String?,
      childId: String,
      childIndex: Long,
      title_de: String,
      title_en: String,
      isFolder: Boolean,
      pageIndex: Long?,
    ) -> T
  ): Query<T> = GetReferencesForPatternENQuery(title_en, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  public fun getReferencesForPatternEN(title_en: String, limit: Long): Query<AIPReference> =
      getReferencesForPatternEN(title_en, limit, ::AIPReference)

  /**
   * Exact match on either title: a row matches when title_en equals the first argument or title_de
   * equals the second. Note that the argument order here (English first) is the reverse of the row
   * layout.
   */
  public fun <T : Any> getReferencesForTitle(
    title_en: String,
    title_de: String,
    mapper: (
      refId: String,
      parentId: String?,
      childId: String,
      childIndex: Long,
      title_de: String,
      title_en: String,
      isFolder: Boolean,
      pageIndex: Long?,
    ) -> T
  ): Query<T> = GetReferencesForTitleQuery(title_en, title_de) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  public fun getReferencesForTitle(title_en: String, title_de: String): Query<AIPReference> =
      getReferencesForTitle(title_en, title_de, ::AIPReference)

  /**
   * A null pageIndex makes the query use "IS NULL", returning the references that have no page
   * index. A number uses plain equality.
   */
  public fun <T : Any> getReferenceForPageIndex(pageIndex: Long?, mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?,
  ) -> T): Query<T> = GetReferenceForPageIndexQuery(pageIndex) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  public fun getReferenceForPageIndex(pageIndex: Long?): Query<AIPReference> =
      getReferenceForPageIndex(pageIndex, ::AIPReference)

  /**
   * The subquery takes the highest pageIndex. If the table is empty or every pageIndex is NULL,
   * MAX yields NULL, "= NULL" matches nothing, and the result is empty. Ties return every row
   * holding that index.
   */
  public fun <T : Any> getReferenceForMaxPageIndex(mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?,
  ) -> T): Query<T> = Query(1262047909, arrayOf("AIPReference"), driver, "aipde.sq", "getReferenceForMaxPageIndex", "SELECT * FROM AIPReference WHERE pageIndex = ( SELECT MAX(pageIndex) FROM AIPReference )") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  public fun getReferenceForMaxPageIndex(): Query<AIPReference> =
      getReferenceForMaxPageIndex(::AIPReference)

  /**
   * This is an exact childId match using "=". It may return several rows if more than one
   * reference points to the same child.
   */
  public fun <T : Any> getReferenceForChildId(childId: String, mapper: (
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?,
  ) -> T): Query<T> = GetReferenceForChildIdQuery(childId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!! == 1L,
      cursor.getLong(7)
    )
  }

  public fun getReferenceForChildId(childId: String): Query<AIPReference> =
      getReferenceForChildId(childId, ::AIPReference)

  /**
   * Reads five columns: four non-null strings and rotationOffset as a non-null Long at position 4.
   */
  public fun <T : Any> getPage(id: String, mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long,
  ) -> T): Query<T> = GetPageQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getPage(id: String): Query<AIPPage> = getPage(id, ::AIPPage)

  /**
   * Returns every page, unordered, with the same five-column mapping as getPage.
   */
  public fun <T : Any> getAllPages(mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long,
  ) -> T): Query<T> = Query(-1971597781, arrayOf("AIPPage"), driver, "aipde.sq", "getAllPages", "SELECT * FROM AIPPage") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getAllPages(): Query<AIPPage> = getAllPages(::AIPPage)

  /**
   * Selects only the pages whose rotationOffset is non-zero; rows with 0 are left out.
   */
  public fun <T : Any> getAllRotatedPages(mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long,
  ) -> T): Query<T> = Query(-1433322860, arrayOf("AIPPage"), driver, "aipde.sq", "getAllRotatedPages", "SELECT * FROM AIPPage WHERE rotationOffset != 0") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getAllRotatedPages(): Query<AIPPage> = getAllRotatedPages(::AIPPage)

  /**
   * imgSize and image are nullable and read without !!, so a thumbnail row can exist without any
   * image bytes.
   */
  public fun <T : Any> getThumbnailImage(id: String, mapper: (
    id: String,
    imgSize: Long?,
    image: ByteArray?,
  ) -> T): Query<T> = GetThumbnailImageQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getBytes(2)
    )
  }

  public fun getThumbnailImage(id: String): Query<AIPThumbnailImage> = getThumbnailImage(id,
      ::AIPThumbnailImage)

  /**
   * Same as the thumbnail read plus the two date columns, which are placed before the nullable
   * size and bytes.
   */
  public fun <T : Any> getHighResImage(id: String, mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Long?,
    image: ByteArray?,
  ) -> T): Query<T> = GetHighResImageQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getBytes(4)
    )
  }

  public fun getHighResImage(id: String): Query<AIPHighResImage> = getHighResImage(id,
      ::AIPHighResImage)

  /**
   * Adds xOffset and yOffset at positions 5 and 6 as non-null Longs. These two columns are not
   * written by insertOrReplaceDeprecatedHighResImage, only by updateDeprecatedHighResImageOffset.
   */
  public fun <T : Any> getDeprecatedHighResImage(id: String, mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Long?,
    image: ByteArray?,
    xOffset: Long,
    yOffset: Long,
  ) -> T): Query<T> = GetDeprecatedHighResImageQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getBytes(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun getDeprecatedHighResImage(id: String): Query<AIPDeprecatedHighResImage> =
      getDeprecatedHighResImage(id, ::AIPDeprecatedHighResImage)

  /**
   * Maps fourteen columns. checksumHexValue (position 5) is the only nullable one, and positions 6
   * to 13 are all non-null Longs.
   */
  public fun <T : Any> getPageGeoInfo(id: String, mapper: (
    id: String,
    name: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    checksumAlgorithm: String,
    checksumHexValue: String?,
    invScale: Long,
    rotationOffset: Long,
    pageImgWidth: Long,
    pageImgHeight: Long,
    cropMinX: Long,
    cropMinY: Long,
    cropMaxX: Long,
    cropMaxY: Long,
  ) -> T): Query<T> = GetPageGeoInfoQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  public fun getPageGeoInfo(id: String): Query<AIPPageGeoInfo> = getPageGeoInfo(id,
      ::AIPPageGeoInfo)

  /**
   * Same mapping as getPageGeoInfo, with rows sorted by name ascending.
   */
  public fun <T : Any> getAllPageGeoInfos(mapper: (
    id: String,
    name: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    checksumAlgorithm: String,
    checksumHexValue: String?,
    invScale: Long,
    rotationOffset: Long,
    pageImgWidth: Long,
    pageImgHeight: Long,
    cropMinX: Long,
    cropMinY: Long,
    cropMaxX: Long,
    cropMaxY: Long,
  ) -> T): Query<T> =
      Query(802608156, arrayOf("AIPPageGeoInfo"), driver, "aipde.sq", "getAllPageGeoInfos", "SELECT * FROM AIPPageGeoInfo ORDER BY name ASC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  public fun getAllPageGeoInfos(): Query<AIPPageGeoInfo> = getAllPageGeoInfos(::AIPPageGeoInfo)

  /**
   * One permPageId can own many point rows, so callers should expect a list. The id is a Long and
   * the four coordinates are Doubles.
   */
  public fun <T : Any> getGeoRefPointTuple(permPageId: String, mapper: (
    id: Long,
    permPageId: String,
    longitude: Double,
    latitude: Double,
    x: Double,
    y: Double,
  ) -> T): Query<T> = GetGeoRefPointTupleQuery(permPageId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!
    )
  }

  public fun getGeoRefPointTuple(permPageId: String): Query<AIPGeoRefPointTuple> =
      getGeoRefPointTuple(permPageId, ::AIPGeoRefPointTuple)

  /**
   * Joins each geo info row to the page with the same id and keeps the pairs where the geo
   * modification date sorts before the page's. The comparison is between strings, so it follows
   * time order only when both columns use the same ISO format. The query listens on both tables,
   * so a write to either one makes it run again.
   */
  public fun <T : Any> getAllGeoInfosWhichNeedUpdates(mapper: (
    name: String,
    geoModifIsoDate: String,
    pageModifIsoDate: String,
  ) -> T): Query<T> = Query(-1389744124, arrayOf("AIPPageGeoInfo", "AIPPage"), driver, "aipde.sq", "getAllGeoInfosWhichNeedUpdates", """
  |SELECT name, AIPPageGeoInfo.modifIsoDate AS geoModifIsoDate, AIPPage.modifIsoDate AS pageModifIsoDate
  |FROM AIPPageGeoInfo
  |JOIN AIPPage ON AIPPageGeoInfo.id=AIPPage.id
  |WHERE  geoModifIsoDate < pageModifIsoDate
  |ORDER BY name ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * The row type has no matching constructor reference here, so a lambda builds
   * GetAllGeoInfosWhichNeedUpdates from the three selected columns.
   */
  public fun getAllGeoInfosWhichNeedUpdates(): Query<GetAllGeoInfosWhichNeedUpdates> =
      getAllGeoInfosWhichNeedUpdates { name, geoModifIsoDate, pageModifIsoDate ->
    GetAllGeoInfosWhichNeedUpdates(
      name,
      geoModifIsoDate,
      pageModifIsoDate
    )
  }

  /**
   * Returns every page that shares the greatest modifIsoDate, so ties give several rows. An empty
   * table gives no rows.
   */
  public fun <T : Any> getMostRecentlyChangedPages(mapper: (
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long,
  ) -> T): Query<T> = Query(1008671331, arrayOf("AIPPage"), driver, "aipde.sq", "getMostRecentlyChangedPages", "SELECT * FROM AIPPage WHERE modifIsoDate = ( SELECT MAX(modifIsoDate) FROM AIPPage )") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getMostRecentlyChangedPages(): Query<AIPPage> =
      getMostRecentlyChangedPages(::AIPPage)

  /**
   * Returns only the childId string at a given position inside a folder. A null parentId addresses
   * the top level.
   */
  public fun getFolderChildIdForChildIndex(parentId: String?, childIndex: Long): Query<String> =
      GetFolderChildIdForChildIndexQuery(parentId, childIndex) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The same statement id is given to execute and to notifyQueries. After the DELETE, every query
   * listening on "Property" is told to run again.
   */
  public fun deleteAllProperties() {
    driver.execute(-878673445, """DELETE FROM Property""", 0)
    notifyQueries(-878673445) { emit ->
      emit("Property")
    }
  }

  /**
   * Clears AIPFolder and notifies its listeners. This does not touch AIPReference rows that refer
   * to the folders.
   */
  public fun deleteAllFolders() {
    driver.execute(1235222045, """DELETE FROM AIPFolder""", 0)
    notifyQueries(1235222045) { emit ->
      emit("AIPFolder")
    }
  }

  /**
   * Clears AIPPage only. Geo info, images and references keyed by page ids stay as they are.
   */
  public fun deleteAllPages() {
    driver.execute(1440264732, """DELETE FROM AIPPage""", 0)
    notifyQueries(1440264732) { emit ->
      emit("AIPPage")
    }
  }

  /**
   * Clears every thumbnail row and notifies AIPThumbnailImage listeners, following the same
   * execute-then-notify order as the other bulk deletes.
   */
  public fun deleteAllThumbnailImages() {
    driver.execute(-1008463140, """DELETE FROM AIPThumbnailImage""", 0)
    notifyQueries(-1008463140) { emit ->
      emit("AIPThumbnailImage")
    }
  }

  public fun deleteAllHighResImages() {
    driver.execute(-1778085362, """DELETE FROM AIPHighResImage""", 0)
    notifyQueries(-1778085362) { emit ->
      emit("AIPHighResImage")
    }
  }

  public fun deleteAllDeprecatedHighResImages() {
    driver.execute(-1223661285, """DELETE FROM AIPDeprecatedHighResImage""", 0)
    notifyQueries(-1223661285) { emit ->
      emit("AIPDeprecatedHighResImage")
    }
  }

  /**
   * Removes the whole reference tree, so getRootReference and the folder child queries return
   * nothing until references are inserted again.
   */
  public fun deleteAllReferences() {
    driver.execute(1432330032, """DELETE FROM AIPReference""", 0)
    notifyQueries(1432330032) { emit ->
      emit("AIPReference")
    }
  }

  public fun deleteAllCurrentLinks() {
    driver.execute(-261779352, """DELETE FROM AIPCurrentLink""", 0)
    notifyQueries(-261779352) { emit ->
      emit("AIPCurrentLink")
    }
  }

  public fun deleteAllPageGeoInfos() {
    driver.execute(-1698705653, """DELETE FROM AIPPageGeoInfo""", 0)
    notifyQueries(-1698705653) { emit ->
      emit("AIPPageGeoInfo")
    }
  }

  /**
   * Removes the point tuples of every page. deletePageGeoRefPointTuples removes them for a single
   * page.
   */
  public fun deleteAllGeoRefPointTuples() {
    driver.execute(-1200233263, """DELETE FROM AIPGeoRefPointTuple""", 0)
    notifyQueries(-1200233263) { emit ->
      emit("AIPGeoRefPointTuple")
    }
  }

  /**
   * INSERT OR REPLACE deletes any existing row that conflicts on a unique key and then inserts the
   * new one, so writing an existing key overwrites its stringValue.
   */
  public fun insertOrReplaceProperty(key: String, stringValue: String?) {
    driver.execute(-567570017, """
        |INSERT OR REPLACE INTO Property(key, stringValue)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          // Binder indexes start at 0 and follow the order of the ? placeholders, so index 1 is
          // the second value. A null stringValue is stored as SQL NULL.
          bindString(0, key)
          bindString(1, stringValue)
        }
    notifyQueries(-567570017) { emit ->
      emit("Property")
    }
  }

  public fun insertOrReplaceFolder(
    id: String,
    parentId: String?,
    effectiveIsoDate: String,
    isResolved: Boolean,
  ) {
    driver.execute(407452344, """
        |INSERT OR REPLACE INTO AIPFolder(id, parentId, effectiveIsoDate, isResolved)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, parentId)
          bindString(2, effectiveIsoDate)
          // The boolean is stored as 1 or 0, which the folder reads turn back into true only for
          // 1L.
          bindLong(3, if (isResolved) 1L else 0L)
        }
    notifyQueries(407452344) { emit ->
      emit("AIPFolder")
    }
  }

  public fun insertOrReplacePage(
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    headline: String,
    rotationOffset: Long,
  ) {
    // Because of OR REPLACE, re-inserting a page id replaces the whole row, including any
    // rotationOffset set earlier by updatePageRotation.
    driver.execute(474450777, """
        |INSERT OR REPLACE INTO AIPPage(id, effectiveIsoDate, modifIsoDate, headline, rotationOffset)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, effectiveIsoDate)
          bindString(2, modifIsoDate)
          bindString(3, headline)
          bindLong(4, rotationOffset)
        }
    notifyQueries(474450777) { emit ->
      emit("AIPPage")
    }
  }

  public fun insertOrReplaceThumbnailImage(
    id: String,
    imgSize: Long?,
    image: ByteArray?,
  ) {
    driver.execute(-993439719, """
        |INSERT OR REPLACE INTO AIPThumbnailImage(id, imgSize, image)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, id)
          // A null imgSize or image is bound as SQL NULL, which the thumbnail read returns as
          // null.
          bindLong(1, imgSize)
          bindBytes(2, image)
        }
    notifyQueries(-993439719) { emit ->
      emit("AIPThumbnailImage")
    }
  }

  public fun insertOrReplaceHighResImage(
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Long?,
    image: ByteArray?,
  ) {
    // Writes both dates and the optional size and bytes, and replaces any existing row with the
    // same key.
    driver.execute(-1389911257, """
        |INSERT OR REPLACE INTO AIPHighResImage(id, effectiveIsoDate, modifIsoDate, imgSize, image)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, effectiveIsoDate)
          bindString(2, modifIsoDate)
          bindLong(3, imgSize)
          bindBytes(4, image)
        }
    notifyQueries(-1389911257) { emit ->
      emit("AIPHighResImage")
    }
  }

  public fun insertOrReplaceDeprecatedHighResImage(
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Long?,
    image: ByteArray?,
  ) {
    // The column list leaves out xOffset and yOffset. A replace therefore resets offsets written
    // earlier by updateDeprecatedHighResImageOffset to the table's defaults.
    driver.execute(-1686834182, """
        |INSERT OR REPLACE INTO AIPDeprecatedHighResImage(id, effectiveIsoDate, modifIsoDate, imgSize, image)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, effectiveIsoDate)
          bindString(2, modifIsoDate)
          bindLong(3, imgSize)
          bindBytes(4, image)
        }
    notifyQueries(-1686834182) { emit ->
      emit("AIPDeprecatedHighResImage")
    }
  }

  public fun insertOrReplaceReference(
    refId: String,
    parentId: String?,
    childId: String,
    childIndex: Long,
    title_de: String,
    title_en: String,
    isFolder: Boolean,
    pageIndex: Long?,
  ) {
    // All eight reference columns are written in the same order the reads map them.
    driver.execute(-617347903, """
        |INSERT OR REPLACE INTO AIPReference(refId, parentId, childId, childIndex, title_de, title_en, isFolder, pageIndex)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, refId)
          bindString(1, parentId)
          bindString(2, childId)
          bindLong(3, childIndex)
          bindString(4, title_de)
          bindString(5, title_en)
          // isFolder is stored as 1 or 0, matching the == 1L check in every reference read.
          bindLong(6, if (isFolder) 1L else 0L)
          // A null pageIndex is bound as SQL NULL, which getReferenceForPageIndex(null) finds
          // through IS NULL.
          bindLong(7, pageIndex)
        }
    notifyQueries(-617347903) { emit ->
      emit("AIPReference")
    }
  }

  public fun insertOrReplaceCurrentLink(id: String, currentLink: String) {
    // Replaces the stored link for the id, or inserts one if none exists.
    driver.execute(51363081, """
        |INSERT OR REPLACE INTO AIPCurrentLink(id, currentLink)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, currentLink)
        }
    notifyQueries(51363081) { emit ->
      emit("AIPCurrentLink")
    }
  }

  public fun insertOrReplacePageGeoInfo(
    id: String,
    name: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    checksumAlgorithm: String,
    checksumHexValue: String?,
    invScale: Long,
    rotationOffset: Long,
    pageImgWidth: Long,
    pageImgHeight: Long,
    cropMinX: Long,
    cropMinY: Long,
    cropMaxX: Long,
    cropMaxY: Long,
  ) {
    // Fourteen placeholders are bound in declaration order, from index 0 for id to index 13 for
    // cropMaxY. Adding or moving a column means changing the SQL, the count and these indexes
    // together.
    driver.execute(-1796104698, """
        |INSERT OR REPLACE INTO AIPPageGeoInfo(id, name, effectiveIsoDate, modifIsoDate, checksumAlgorithm, checksumHexValue, invScale, rotationOffset, pageImgWidth, pageImgHeight, cropMinX, cropMinY, cropMaxX, cropMaxY)
        |VALUES (?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, effectiveIsoDate)
          bindString(3, modifIsoDate)
          bindString(4, checksumAlgorithm)
          bindString(5, checksumHexValue)
          bindLong(6, invScale)
          bindLong(7, rotationOffset)
          bindLong(8, pageImgWidth)
          bindLong(9, pageImgHeight)
          bindLong(10, cropMinX)
          bindLong(11, cropMinY)
          bindLong(12, cropMaxX)
          bindLong(13, cropMaxY)
        }
    notifyQueries(-1796104698) { emit ->
      emit("AIPPageGeoInfo")
    }
  }

  public fun insertOrReplaceGeoRefPointTuple(
    id: Long?,
    permPageId: String,
    longitude: Double,
    latitude: Double,
    x: Double,
    y: Double,
  ) {
    // The id is nullable, and a null id is bound as SQL NULL.
    driver.execute(-331052284, """
        |INSERT OR REPLACE INTO AIPGeoRefPointTuple(id, permPageId, longitude, latitude, x, y)
        |VALUES (?, ?, ?, ?,?, ?)
        """.trimMargin(), 6) {
          bindLong(0, id)
          bindString(1, permPageId)
          bindDouble(2, longitude)
          bindDouble(3, latitude)
          bindDouble(4, x)
          bindDouble(5, y)
        }
    notifyQueries(-331052284) { emit ->
      emit("AIPGeoRefPointTuple")
    }
  }

  public fun updateFolderIsResolved(isResolved: Boolean, id: String) {
    // The parameters follow the placeholder order: the new value first, the id second. An unknown
    // id changes no rows, but listeners are still notified.
    driver.execute(-1543854105, """UPDATE AIPFolder SET isResolved = ? WHERE id = ?""", 2) {
      bindLong(0, if (isResolved) 1L else 0L)
      bindString(1, id)
    }
    notifyQueries(-1543854105) { emit ->
      emit("AIPFolder")
    }
  }

  public fun deleteHighResImage(id: String) {
    // In SQLite "==" is the same equality test as "=".
    driver.execute(-1515466922, """DELETE FROM AIPHighResImage WHERE id == ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-1515466922) { emit ->
      emit("AIPHighResImage")
    }
  }

  public fun updateHighResImageEffectiveIsoDate(effectiveIsoDate: String, id: String) {
    // Changes only effectiveIsoDate; modifIsoDate and the image bytes stay as they are.
    driver.execute(-834836544,
        """UPDATE AIPHighResImage SET effectiveIsoDate = ? WHERE id == ?""", 2) {
          bindString(0, effectiveIsoDate)
          bindString(1, id)
        }
    notifyQueries(-834836544) { emit ->
      emit("AIPHighResImage")
    }
  }

  public fun deleteDeprecatedHighResImage(id: String) {
    // Deletes a single deprecated image by id and notifies AIPDeprecatedHighResImage listeners,
    // even when no row matched.
    driver.execute(1672409449, """DELETE FROM AIPDeprecatedHighResImage WHERE id == ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(1672409449) { emit ->
      emit("AIPDeprecatedHighResImage")
    }
  }

  public fun deletePageGeoInfo(id: String) {
    // Deletes one page's geo info. Its point tuples are removed separately by
    // deletePageGeoRefPointTuples.
    driver.execute(-2077249545, """DELETE FROM AIPPageGeoInfo WHERE id == ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-2077249545) { emit ->
      emit("AIPPageGeoInfo")
    }
  }

  public fun deletePageGeoRefPointTuples(permPageId: String) {
    // Removes every point tuple that belongs to one page in a single statement.
    driver.execute(-943542063, """DELETE FROM AIPGeoRefPointTuple WHERE permPageId == ?""", 1) {
      bindString(0, permPageId)
    }
    notifyQueries(-943542063) { emit ->
      emit("AIPGeoRefPointTuple")
    }
  }

  public fun updatePageRotation(rotationOffset: Long, id: String) {
    // Sets one page's rotation. The parameters follow the placeholder order: the value first, the
    // id second.
    driver.execute(-1538344892, """UPDATE AIPPage SET rotationOffset = ? WHERE id = ?""", 2) {
      bindLong(0, rotationOffset)
      bindString(1, id)
    }
    notifyQueries(-1538344892) { emit ->
      emit("AIPPage")
    }
  }

  public fun updateDeprecatedHighResImageOffset(
    xOffset: Long,
    yOffset: Long,
    id: String,
  ) {
    // Updates both offsets of one row at once. The bound order is xOffset, yOffset, then id.
    driver.execute(1211943290,
        """UPDATE AIPDeprecatedHighResImage SET xOffset = ?, yOffset = ? WHERE id = ?""", 3) {
          bindLong(0, xOffset)
          bindLong(1, yOffset)
          bindString(2, id)
        }
    notifyQueries(1211943290) { emit ->
      emit("AIPDeprecatedHighResImage")
    }
  }

  /**
   * A correlated subquery copies each page's rotationOffset from the geo info with the same id,
   * and ifnull turns a missing geo info into 0. For example, a page whose geo info holds 90 gets
   * 90, and a page with no geo info gets 0. Only AIPPage listeners are notified, since only that
   * table is written.
   */
  public fun updatePageRotationsFromGeoInfos() {
    driver.execute(-1133321011,
        """UPDATE AIPPage SET rotationOffset = ifnull((SELECT rotationOffset FROM AIPPageGeoInfo WHERE AIPPage.id = AIPPageGeoInfo.id), 0)""",
        0)
    notifyQueries(-1133321011) { emit ->
      emit("AIPPage")
    }
  }

  public fun resetAllFolderIsResolved() {
    // Marks every folder as not resolved, so isFolderResolved returns false for all of them until
    // updateFolderIsResolved sets them again.
    driver.execute(-1331366032, """UPDATE AIPFolder SET isResolved = 0""", 0)
    notifyQueries(-1331366032) { emit ->
      emit("AIPFolder")
    }
  }

  public fun updateAllPageGeoInfoEffectiveIsoDate(effectiveIsoDate: String) {
    // Writes the same effectiveIsoDate into every geo info row, because the statement has no WHERE
    // clause.
    driver.execute(-898686126, """UPDATE AIPPageGeoInfo SET effectiveIsoDate = ?""", 1) {
      bindString(0, effectiveIsoDate)
    }
    notifyQueries(-898686126) { emit ->
      emit("AIPPageGeoInfo")
    }
  }

  /**
   * VACUUM rebuilds the database file without changing any rows, so no listeners are notified.
   * SQLite refuses VACUUM inside an open transaction.
   */
  public fun vacuum() {
    driver.execute(-1175497117, """VACUUM""", 0)
  }

  /**
   * As an inner class it uses the outer class's driver. The key is kept and bound again on every
   * execute, so a re-run after a change notification uses the same key.
   */
  internal inner class GetPropertyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on "Property" ties this query to the notifyQueries calls that emit that table name
     * in the Property writes.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Property", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Property", listener = listener)
    }

    /**
     * The mapper passed here is built by the Query base from the row mapper. The binder fills the
     * single placeholder with the key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-453621411, """SELECT * FROM Property WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    /**
     * The text is a "file:query" label, useful when logging or debugging this query.
     */
    override fun toString(): String = "aipde.sq:getProperty"
  }

  /**
   * Holds the folder id and listens on AIPFolder, so folder inserts, updates and deletes notify
   * it.
   */
  internal inner class GetFolderQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPFolder", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPFolder", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1791309322, """SELECT * FROM AIPFolder WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getFolder"
  }

  /**
   * Same binding and listening as GetFolderQuery, but it selects only the isResolved column.
   */
  internal inner class IsFolderResolvedQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPFolder", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPFolder", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1227637630, """SELECT isResolved FROM AIPFolder WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:isFolderResolved"
  }

  /**
   * Keeps childId and matches it with "IS", which for the non-null String parameter behaves like
   * equality.
   */
  internal inner class GetReferenceToQuery<out T : Any>(
    public val childId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1052912286, """SELECT * FROM AIPReference WHERE childId IS ?""", mapper,
        1) {
      bindString(0, childId)
    }

    override fun toString(): String = "aipde.sq:getReferenceTo"
  }

  /**
   * Listens on AIPCurrentLink, so insertOrReplaceCurrentLink and deleteAllCurrentLinks notify it.
   * The lookup uses "id IS ?".
   */
  internal inner class GetCurrentLinkForIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPCurrentLink", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPCurrentLink", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1198083591, """SELECT * FROM AIPCurrentLink WHERE id IS ?""", mapper,
        1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getCurrentLinkForId"
  }

  /**
   * The nullable parentId decides at execute time which comparison operator goes into the SQL.
   */
  internal inner class GetChildReferencesOfFolderQuery<out T : Any>(
    public val parentId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    // A null parentId needs "IS" since "= NULL" never matches; the SQL varies, so no statement cache id.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT * FROM AIPReference WHERE parentId ${ if (parentId ==
        null) "IS" else "=" } ? ORDER BY childIndex ASC""", mapper, 1) {
      // A null parentId is bound as SQL NULL, which "parentId IS ?" then matches.
      bindString(0, parentId)
    }

    override fun toString(): String = "aipde.sq:getChildReferencesOfFolder"
  }

  /**
   * Both the pattern and the row limit are bound as parameters, so a single cached statement
   * serves every pattern and limit.
   */
  internal inner class GetReferencesForPatternDEQuery<out T : Any>(
    public val title_de: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    /**
     * Statement id -1396030088 is distinct from the English variant's -1396030048, so the two
     * statements are cached separately.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1396030088, """SELECT * FROM AIPReference WHERE title_de LIKE ? ORDER BY refId LIMIT ?""", mapper, 2) {
      bindString(0, title_de)
      bindLong(1, limit)
    }

    override fun toString(): String = "aipde.sq:getReferencesForPatternDE"
  }

  internal inner class GetReferencesForPatternENQuery<out T : Any>(
    public val title_en: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    /**
     * Same statement as the German variant except that it filters on title_en.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1396030048, """SELECT * FROM AIPReference WHERE title_en LIKE ? ORDER BY refId LIMIT ?""", mapper, 2) {
      bindString(0, title_en)
      bindLong(1, limit)
    }

    override fun toString(): String = "aipde.sq:getReferencesForPatternEN"
  }

  /**
   * title_en is bound first and title_de second, matching the order of the two placeholders in the
   * OR condition.
   */
  internal inner class GetReferencesForTitleQuery<out T : Any>(
    public val title_en: String,
    public val title_de: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(431678271, """SELECT * FROM AIPReference WHERE title_en = ? OR title_de = ?""", mapper, 2) {
      bindString(0, title_en)
      bindString(1, title_de)
    }

    override fun toString(): String = "aipde.sq:getReferencesForTitle"
  }

  /**
   * As in the child-reference query, a null pageIndex switches the SQL to "IS", and the statement
   * id is null because the SQL text varies.
   */
  internal inner class GetReferenceForPageIndexQuery<out T : Any>(
    public val pageIndex: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT * FROM AIPReference WHERE pageIndex ${ if (pageIndex ==
        null) "IS" else "=" } ?""", mapper, 1) {
      // bindLong accepts the nullable value, so null is bound as SQL NULL to pair with "IS".
      bindLong(0, pageIndex)
    }

    override fun toString(): String = "aipde.sq:getReferenceForPageIndex"
  }

  /**
   * Uses "=" on childId, unlike GetReferenceToQuery's "IS". For the non-null parameter both give
   * the same rows.
   */
  internal inner class GetReferenceForChildIdQuery<out T : Any>(
    public val childId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1893058703, """SELECT * FROM AIPReference WHERE childId = ?""", mapper,
        1) {
      bindString(0, childId)
    }

    override fun toString(): String = "aipde.sq:getReferenceForChildId"
  }

  /**
   * Looks up a single page by id and listens on AIPPage, which updatePageRotation and
   * updatePageRotationsFromGeoInfos also notify.
   */
  internal inner class GetPageQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPPage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPPage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1915736599, """SELECT * FROM AIPPage WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getPage"
  }

  internal inner class GetThumbnailImageQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPThumbnailImage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPThumbnailImage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-481377961, """SELECT * FROM AIPThumbnailImage WHERE id = ?""", mapper,
        1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getThumbnailImage"
  }

  /**
   * Listens on AIPHighResImage, so deleteHighResImage and updateHighResImageEffectiveIsoDate
   * notify it.
   */
  internal inner class GetHighResImageQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPHighResImage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPHighResImage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1546931173, """SELECT * FROM AIPHighResImage WHERE id = ?""", mapper, 1)
        {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getHighResImage"
  }

  internal inner class GetDeprecatedHighResImageQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPDeprecatedHighResImage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPDeprecatedHighResImage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2104735944, """SELECT * FROM AIPDeprecatedHighResImage WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getDeprecatedHighResImage"
  }

  internal inner class GetPageGeoInfoQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPPageGeoInfo", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPPageGeoInfo", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-177347192, """SELECT * FROM AIPPageGeoInfo WHERE id = ?""", mapper, 1)
        {
      bindString(0, id)
    }

    override fun toString(): String = "aipde.sq:getPageGeoInfo"
  }

  /**
   * Binds permPageId and returns every point tuple row for that page.
   */
  internal inner class GetGeoRefPointTupleQuery<out T : Any>(
    public val permPageId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPGeoRefPointTuple", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPGeoRefPointTuple", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2134025410, """SELECT * FROM AIPGeoRefPointTuple WHERE permPageId = ?""",
        mapper, 1) {
      bindString(0, permPageId)
    }

    override fun toString(): String = "aipde.sq:getGeoRefPointTuple"
  }

  /**
   * The two-part key, parentId plus childIndex, is meant to find one child at a position inside a
   * folder.
   */
  internal inner class GetFolderChildIdForChildIndexQuery<out T : Any>(
    public val parentId: String?,
    public val childIndex: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AIPReference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AIPReference", listener = listener)
    }

    /**
     * Builds either "parentId IS ? AND ..." with spaces around IS, or "parentId=? AND ..." when
     * parentId is non-null. The spaces keep IS from running into the column name or the
     * placeholder. The statement id is null because the text varies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT childId FROM AIPReference WHERE parentId${ if (parentId ==
        null) " IS " else "=" }? AND childIndex=?""", mapper, 2) {
      bindString(0, parentId)
      // The second placeholder takes childIndex at binder index 1, after the possibly null
      // parentId.
      bindLong(1, childIndex)
    }

    override fun toString(): String = "aipde.sq:getFolderChildIdForChildIndex"
  }
}
