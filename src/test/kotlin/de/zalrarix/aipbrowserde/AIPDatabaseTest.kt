/*
 * Checks that rows written through the generated queries of AIPDatabase come back unchanged from a
 * database file: each test gets a fresh temporary file, creates the schema in it, writes with the
 * insert-or-replace queries and reads back with executeAsOne or executeAsList.
 */
package de.zalrarix.aipbrowserde

import de.zalrarix.aipbrowserde.model.databases.internal.DatabaseDriverFactoryImpl
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class AIPDatabaseTest {
    private val file = File.createTempFile("aipde", ".db")
    private val driver = DatabaseDriverFactoryImpl().createDatabaseDriver(file.path)
    /**
     * The schema must exist in the new file before the queries run; its result is dropped and only
     * the queries are kept.
     */
    private val q = AIPDatabase.Schema.create(driver).let { AIPDatabase(driver).aipdeQueries }

    @AfterTest
    fun close() { driver.close(); file.delete() }

    @Test
    fun folderAndReferencesReadBack() {
        q.insertOrReplaceFolder("F1", null, "2024-01-25", false)
        q.updateFolderIsResolved(true, "F1")
        q.insertOrReplaceReference("R2", "F1", "P2", 2, "Karte", "Chart", false, 7)
        // Inserted after R2, yet read back first: the child query orders the references rather
        // than returning them in insert order.
        q.insertOrReplaceReference("R1", "F1", "F2", 1, "Ordner", "Folder", true, null)
        assertEquals(AIPFolder("F1", null, "2024-01-25", true), q.getFolder("F1").executeAsOne())
        assertEquals(listOf("R1", "R2"), q.getChildReferencesOfFolder("F1").executeAsList().map { it.refId })
        assertEquals(AIPReference("R2", "F1", "P2", 2, "Karte", "Chart", false, 7), q.getReferenceForPageIndex(7).executeAsOne())
    }

    @Test
    fun pageAndHighResImageReadBack() {
        q.insertOrReplacePage("P2", "2024-01-25", "2023-12-01", "EDXY", 90)
        q.insertOrReplaceHighResImage("P2", "2024-01-25", "2023-12-01", 3, byteArrayOf(1, 2, 3))
        assertEquals(AIPPage("P2", "2024-01-25", "2023-12-01", "EDXY", 90), q.getPage("P2").executeAsOne())
        val img = q.getHighResImage("P2").executeAsOne()
        assertEquals(3L, img.imgSize)
        assertContentEquals(byteArrayOf(1, 2, 3), img.image)
    }

    @Test
    fun geoInfoAndRefPointsReadBack() {
        val info = AIPPageGeoInfo("P2", "EDXY", "2024-01-25", "2023-12-01", "SHA-256", "ab", 500000, 90, 4096, 1945, 1, 2, 4000, 1900)
        with(info) { q.insertOrReplacePageGeoInfo(id, name, effectiveIsoDate, modifIsoDate, checksumAlgorithm, checksumHexValue,
            invScale, rotationOffset, pageImgWidth, pageImgHeight, cropMinX, cropMinY, cropMaxX, cropMaxY) }
        // A null id lets the database assign one; in the fresh file the first row gets 1.
        q.insertOrReplaceGeoRefPointTuple(null, "P2", 8.5, 50.1, 10.0, 20.0)
        assertEquals(info, q.getPageGeoInfo("P2").executeAsOne())
        assertEquals(AIPGeoRefPointTuple(1, "P2", 8.5, 50.1, 10.0, 20.0), q.getGeoRefPointTuple("P2").executeAsOne())
    }

    @Test
    fun propertyReadBack() {
        q.insertOrReplaceProperty("language", "de")
        // A second write with the same key replaces the first, so executeAsOne finds one row with
        // the later value.
        q.insertOrReplaceProperty("language", "en")
        assertEquals(Property("language", "en"), q.getProperty("language").executeAsOne())
    }
}
