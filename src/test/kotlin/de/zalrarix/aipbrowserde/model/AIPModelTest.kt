package de.zalrarix.aipbrowserde.model

import ModelBridge
import StandIn
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.gui.screens.common.toStyledMessages
import de.zalrarix.aipbrowserde.gui.theme.linkColor
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.aipbrowserde.model.aip.internal.AIPDBManager
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import de.zalrarix.compose.taggedtext.parseTaggedText
import de.zalrarix.system.getEngineFactory
import io.ktor.client.HttpClient
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toPath
import org.koin.core.context.GlobalContext
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AIPModelTest {
    private val model = StandIn.aipModel
    private val impl get() = model as AIPModelImpl
    /**
     * Evaluated once per test instance; the assertions in importsCoreModelAndAuxiliaryMetadata
     * read its state.
     */
    private val ready = StandIn.awaitState { it.rootReference != null && !it.isUpdatingDatabase }

    private fun ref(childId: String) = model.getAllReferences().first { it.childId == childId }
    private fun idle(ref: AIPReference): AIPModelState =
        StandIn.awaitState { it.selection.reference == ref && !it.isUpdatingDatabase }
    private fun select(childId: String): AIPModelState =
        ref(childId).let { StandIn.awaitState { s -> !s.isUpdatingDatabase }; model.select(it); idle(it) }
    /**
     * Fails if the image is null, and otherwise decodes it only to read its width.
     */
    private fun width(png: ByteArray?) = ImageIO.read(ByteArrayInputStream(png!!)).width
    private fun texts(messages: List<AIPModelMessage>) = messages.joinToString("\n") { it.text }

    /** A start of another model on [dir], as ModelBridge starts one; waits until it is initialized and [until] holds. */
    private fun newStart(dir: String, until: (AIPModelState) -> Boolean): Pair<AIPModelImpl, AIPModelState> {
        // Uses the same directory for both configure paths and GlobalScope, so the started model
        // outlives the test.
        val started = AIPModelImpl().apply { configure(dir, dir, HttpClient(getEngineFactory()), GlobalScope); initialize() }
        // Up to 60 s for the first state after initialization in which until holds.
        return started to runBlocking { withTimeout(60_000) { started.aipModelState.first { !it.isUpdatingDatabase && until(it) } } }
    }

    @Test
    fun importsCoreModelAndAuxiliaryMetadata() {
        assertEquals("AIP VFR Germany", ready.rootReference!!.title_en)
        assertEquals(17, model.getAllReferences().size) // 7 folders, 10 pages of the stand-in
        assertEquals(2, impl.aipDBManager.allPageGeoInfos.size) // the two aerodrome charts
    }

    @Test
    fun selectsFolderPagesAndStepsThroughThem() {
        val folder = select("VC00006").selection // Egelsbach EDFE
        // The path runs from the root down to the folder itself.
        assertEquals(listOf("VC00001", "VC00004", "VC00005", "VC00006"), folder.referencePath.map { it.childId })
        for (child in model.getChildReferencesOfFolder("VC00006")) {
            // Every child of the folder must have a current link stored in the database.
            assertTrue(impl.aipDBManager.queries.getCurrentLinkForId(child.childId).executeAsOneOrNull() != null)
            assertNotNull(model.getThumbnailImage(child.childId))
        }
        // A text page printed as PDF and a chart printed as PNG: both stored in full resolution and shown.
        for (id in listOf("VP00006", "VP00007")) {
            val s = select(id).selection
            assertTrue(width(s.pageImage) > width(s.pageThumbnail))
            // The image shown is the stored high-resolution image, byte for byte.
            assertTrue(s.pageImage.contentEquals(impl.aipDBManager.highResImage(id)!!.image))
        }
        assertNotNull(model.aipModelState.value.selection.pageGeoReference) // from the auxiliary metadata

        model.selectNextPage()
        StandIn.awaitState { it.selection.reference?.childId == "VP00008" && !it.isUpdatingDatabase }
        model.selectPreviousPage()
        StandIn.awaitState { it.selection.reference?.childId == "VP00007" && !it.isUpdatingDatabase }
        model.selectFirstPage()
        StandIn.awaitState { it.selection.reference?.childId == "VP00001" && !it.isUpdatingDatabase }
    }

    @Test
    fun findsReferencesByPattern() {
        model.setSelectOnlyAerodromePages(false)
        // With all pages searched, the EDFE folder matches too. The aerodrome-only mode drops it,
        // and drops AD 1.1, which is not an aerodrome page.
        assertEquals(setOf("VC00006", "VP00006", "VP00007", "VP00008"), model.getReferencesForPattern("EDFE", 10).map { it.childId }.toSet())
        model.setSelectOnlyAerodromePages(true)
        assertEquals(setOf("VP00006", "VP00007", "VP00008"), model.getReferencesForPattern("EDFE", 10).map { it.childId }.toSet())
        assertEquals(emptyList(), model.getReferencesForPattern("AD 1.1", 10))
        model.setSelectOnlyAerodromePages(false)
    }

    @Test
    fun storesPageRotation() {
        select("VP00003")
        model.setPageRotationOfSelectedPage(90)
        // The state carries the new offset, and the database has it stored as well.
        assertEquals(90L, StandIn.awaitState { it.selection.page?.rotationOffset == 90L }.selection.page!!.rotationOffset)
        assertEquals(90L, impl.aipDBManager.page("VP00003")!!.rotationOffset)
        // A new start on a copy of the database keeps the rotation.
        val dir = Files.createTempDirectory("aipde-restart").toFile()
        // The stored data is copied so the second model does not share files with the running one.
        File(StandIn.home, ".AIPBrowserDE").copyRecursively(dir, overwrite = true)
        val (started, _) = newStart(dir.path) { it.rootReference != null }
        assertEquals(90L, started.aipDBManager.page("VP00003")!!.rotationOffset)
    }

    @Test
    fun storesSettingsForTheNextStart() {
        val before = ready
        // Applies every stored setting of s through the model's setters, used both to change the
        // settings and to restore them.
        fun setAll(s: AIPModelState) = with(model) {
            setLanguage(s.language); setPrimaryDevice(s.primaryDevice); setGeoRefVfrNav(s.geoRefVfrNav)
            setGeoRefSimpleVfr(s.geoRefSimpleVfr); setGeoRefEsri(s.geoRefEsri); setGeoRefTiff(s.geoRefTiff)
            setGeoRefPdf(s.geoRefPdf); setGeoRefMpCoPilot(s.geoRefMpCoPilot); setGeoRefOverwriteOnImport(s.geoRefOverwriteOnImport)
            setGeoRefAutomaticImport(s.geoRefAutomaticImport); setDeveloperMode(s.developerMode)
        }
        val changed = AIPModelState(language = AIPLang.DE, primaryDevice = PrimaryDevice.TOUCH, geoRefVfrNav = false,
            geoRefSimpleVfr = true, geoRefEsri = true, geoRefTiff = true, geoRefPdf = true, geoRefMpCoPilot = true,
            geoRefOverwriteOnImport = false, geoRefAutomaticImport = false, developerMode = true)
        setAll(changed)
        // A new start reads the settings from the database file, as initialize does.
        val db = AIPDBManager(impl.rootStorageDir) { _, _, _ -> }
        try {
            // Replacing each stored field with what the database holds leaves changed unchanged
            // only if all of them were written.
            assertEquals(changed, changed.copy(language = db.language, primaryDevice = db.primaryDevice,
                geoRefVfrNav = db.useGeoRefVfrNav, geoRefSimpleVfr = db.useGeoRefSimpleVfr, geoRefEsri = db.useGeoRefEsri,
                geoRefTiff = db.useGeoRefTiff, geoRefPdf = db.useGeoRefPdf, geoRefMpCoPilot = db.useGeoRefMpCoPilot,
                geoRefOverwriteOnImport = db.useGeoRefOverwriteOnImport, geoRefAutomaticImport = db.useGeoRefAutomaticImport))
            assertTrue(model.aipModelState.value.developerMode) // kept in the model state only, by design
        } finally {
            db.dispose()
            // Restores the state read at the start, which ready captured.
            setAll(before)
        }
    }

    @Test
    fun comesBackAfterStopAndStart() {
        ready
        // As the window does when it is minimized and restored.
        ModelBridge.stop()
        // Stopping clears the tree from the state.
        assertNull(model.aipModelState.value.rootReference)
        ModelBridge.start()
        // A start after stop may re-import, so it gets a longer wait.
        StandIn.awaitState(60_000) { it.rootReference != null && !it.isUpdatingDatabase }
        assertNotNull(select("VP00007").selection.pageImage)
        assertTrue(model.getReferencesForPattern("EDFE", 10).isNotEmpty())
    }

    @Test
    fun newStartWithoutAutomaticImport() {
        ready
        val dir = Files.createTempDirectory("aipde-noauto").toString()
        // The setting is written into a fresh database before the model starts on it.
        AIPDBManager(dir.toPath()) { _, _, _ -> }.run { useGeoRefAutomaticImport = false; dispose() }
        val (started, state) = newStart(dir) { it.rootReference != null }
        assertFalse(state.geoRefAutomaticImport)
        // Without automatic import, no auxiliary geo-infos are stored on the first start.
        assertEquals(0, started.aipDBManager.allPageGeoInfos.size)
    }

    @Test
    fun secondEditionAndStoppedSite() {
        ready
        try {
            // A start without the site: no database, and the effective date cannot be checked.
            StandIn.stop()
            // Waits for the start's first messages, which report that the site cannot be reached.
            val warning = newStart(Files.createTempDirectory("aipde-offline").toString()) { it.messages.isNotEmpty() }.second
            assertTrue(texts(warning.messages).contains("Maybe you don't have a network connection."))
            // A reset without the site reports its failure, ends, and keeps the tree.
            model.resetAIPCoreModelFromOrigin { _, _ -> }
            StandIn.awaitState { !it.isUpdatingDatabase && texts(it.messages).contains("Updating AIP table of contents failed.") }
            // The failed reset keeps all 17 references.
            assertEquals(17, model.getAllReferences().size)

            // The first edition's page, then the second edition of the site.
            StandIn.edition(1)
            // The page image of the first edition, kept for comparison after the update.
            val old = select("VP00008").selection.pageImage!!
            StandIn.edition(2)
            val messages = mutableListOf<AIPModelMessage>()
            // Fills the given list with what it found instead of posting it to the state.
            impl.isDatabaseUpdateNecessary(messages)
            assertTrue(texts(messages).contains("A newer version of the AIP is available."))

            model.resetAIPCoreModelFromOrigin { _, _ -> }
            // After the reset no reference is selected, and the test waits for that.
            StandIn.awaitState { it.rootReference != null && !it.isUpdatingDatabase && it.selection.reference == null }
            val s = select("VP00008")
            // The updated page keeps the first edition's image as its deprecated image, and shows
            // a new one.
            assertTrue(s.selection.deprecatedPageImage!!.contentEquals(old))
            assertTrue(!s.selection.pageImage!!.contentEquals(old))
            StandIn.awaitState(10_000) { texts(it.messages).contains("Page 'EDFE Visual Approach Chart' was recently updated.") }
        } finally {
            StandIn.edition() // the site goes on with the edition the model now holds
        }
    }

    @Test
    fun updateMessageOnlyForNewerRelease() {
        ready
        // The shared MasterModel comes from the Koin context.
        val shared: MasterModel = GlobalContext.get().get()
        assertNull(shared.masterModelState.value.updateMessage) // the stand-in announces 1.0.0, the release
        try {
            StandIn.edition(updateVersion = "1.1.0")
            // A separate MasterModel picks up the announced version from the new edition.
            val master = MasterModel()
            master.configure("AIPBrowserDE-Export", GlobalScope)
            val deadline = System.currentTimeMillis() + 30_000
            // Polls every 100 ms for up to 30 s, because the update check runs on GlobalScope.
            while (master.masterModelState.value.updateMessage == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
            val update = master.masterModelState.value.updateMessage!!
            assertEquals("1.1.0", update.version)
            // Its link is styled as a link up to the end of the URL, and no further.
            val text = toStyledMessages(update).single().parseTaggedText()
            // The text must carry exactly one span in the link colour.
            val link = text.spanStyles.single { it.item.color == linkColor }
            // The span covers exactly the URI, so no trailing text gets styled as part of the
            // link.
            assertEquals(update.uri, text.text.substring(link.start, link.end))
        } finally {
            StandIn.edition()
        }
    }
}
