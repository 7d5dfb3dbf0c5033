package de.zalrarix.aipbrowserde.gui

import MainView
import StandIn
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import de.zalrarix.aipbrowserde.gui.screens.SettingsScreen
import de.zalrarix.aipbrowserde.gui.screens.common.*
import de.zalrarix.aipbrowserde.model.aip.*
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import org.junit.Rule
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The settings screen in the program's window content, on the stand-in's model. */
class SettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val model = StandIn.aipModel
    private val exportDir = File(StandIn.home, "AIPBrowserDE-Export")

    private fun idle(p: (AIPModelState) -> Boolean = { true }) = StandIn.awaitState { !it.isUpdatingDatabase && p(it) }
    private fun shows(t: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun nav(description: String) = rule.onNodeWithContentDescription(description).performClick()
    /**
     * The order must match the labels in geoRefFormatsChangeThePageExport and the setter order in
     * its finally block, because indexes connect the three.
     */
    private fun formats(s: AIPModelState) =
        listOf(s.geoRefVfrNav, s.geoRefSimpleVfr, s.geoRefEsri, s.geoRefTiff, s.geoRefPdf, s.geoRefMpCoPilot)

    /** The program's start, its release text acknowledged, then the settings screen. */
    private fun start() {
        idle { it.rootReference != null }
        model.clearMessages() // those of other tests
        targetScreen.value = ScreenSelector(Screen.BROWSER_SCREEN)
        rule.setContent { MainView() }
        rule.onNodeWithText("OK").performClick()
        nav("Go to settings screen.")
        // A progress stays until its finish button is pressed, also across screens.
        if (rule.onAllNodesWithText("Finish").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("Finish").performClick()
    }

    /** The progress of a running action: its counter and step, e.g. "1 - Exporting page for ...". */
    private val counter = SemanticsMatcher("counter text") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d+ - .+").matches(it.text) }
    }

    /**
     * The screen has one scrollable container; the label is scrolled into view so it can be
     * fetched and clicked.
     */
    private fun scrollTo(label: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))

    /** The radio button beside [label] (each button follows its label). */
    private fun radio(label: String): SemanticsNodeInteraction {
        scrollTo(label)
        // The label's node id is found among its parent's children, and the node right after it is
        // taken. A label that is the last child has no button there.
        val id = rule.onNodeWithText(label).fetchSemanticsNode().id
        val siblings = rule.onNodeWithText(label).onParent().onChildren()
        return siblings[siblings.fetchSemanticsNodes().indexOfFirst { it.id == id } + 1]
    }

    /**
     * Scrolls first, because a button that is off screen cannot be clicked.
     */
    private fun click(button: String) = scrollTo(button).also { rule.onNodeWithText(button).performClick() }

    /** Waits for the model's message [text], reads it on the message screen and dismisses it. */
    private fun confirm(text: String) {
        // Waits on the model first, then on the UI, then on the messages being empty, so the next
        // step sees no stale message.
        idle { s -> s.messages.any { it.text.contains(text) } }
        shows(text)
        rule.onNodeWithText("OK").performClick()
        idle { it.messages.isEmpty() }
    }

    @Test
    fun languageChangesTreeTitles() {
        start()
        try {
            radio("DE").performClick()
            assertEquals(AIPLang.DE, idle().language)
            nav("Go to browser screen.")
            // The tree's root title in German shows that the language change reached the browser.
            shows("AIP VFR Deutschland")
        } finally {
            model.setLanguage(AIPLang.EN)
        }
    }

    @Test
    fun primaryDeviceChangesBrowserLayout() {
        start()
        fun navBarWidth(): Float {
            nav("Go to browser screen.")
            // The right edge of the settings navigation button stands for the navigation bar's
            // width, which the touch layout makes wider.
            return rule.onNodeWithContentDescription("Go to settings screen.").getBoundsInRoot().right.value
                .also { nav("Go to settings screen.") }
        }
        val pointer = navBarWidth()
        try {
            radio("Touch").performClick()
            assertEquals(PrimaryDevice.TOUCH, idle().primaryDevice)
            assertTrue(navBarWidth() > pointer)
            radio("Pointer").performClick()
            assertEquals(PrimaryDevice.POINTER, idle().primaryDevice)
        } finally {
            model.setPrimaryDevice(PrimaryDevice.POINTER)
        }
    }

    @Test
    fun geoRefFormatsChangeThePageExport() {
        start()
        val before = formats(idle())
        val labels = listOf("VFRNav", "SimpleVFR", "ESRI WF", "Geo-TIFF", "Geo-PDF", "mpCoPilot")
        // What the browser's save button does with the chart, whose geo-reference comes with the auxiliary metadata.
        val chart = model.getAllReferences().first { it.title_en == "EDFE Aerodrome Chart" }
        // The export below works on the current selection, so the chart is selected and the model
        // is waited on first.
        model.select(chart)
        idle { it.selection.reference == chart }
        fun exportChart(): Int {
            model.exportSelectedPages()
            // The messages are counted before confirm dismisses them all.
            val count = idle { it.messages.isNotEmpty() }.messages.size
            confirm("Selected page exported")
            return count
        }
        try {
            // Clicking a radio button toggles its format, so only the formats that are off are
            // clicked, which turns all six on.
            labels.filterIndexed { i, _ -> !before[i] }.forEach { radio(it).performClick() }
            assertEquals(List(6) { true }, formats(idle()))
            assertEquals(7, exportChart()) // the page and its geo-reference in each of the six formats
            labels.forEach { radio(it).performClick() }
            assertEquals(List(6) { false }, formats(idle()))
            // With all formats off, only the page itself is exported.
            assertEquals(1, exportChart())
        } finally {
            with(model) {
                setGeoRefVfrNav(before[0]); setGeoRefSimpleVfr(before[1]); setGeoRefEsri(before[2])
                setGeoRefTiff(before[3]); setGeoRefPdf(before[4]); setGeoRefMpCoPilot(before[5])
            }
        }
    }

    @Test
    fun exportsAndImportsAuxMetadataAsOverwriteSays() {
        start()
        val file = File(exportDir, "aipde-aux-model-metadata.json")
        try {
            click("Export aux. metadata")
            confirm("AIP auxiliary model exported")
            assertTrue(file.exists())
            // Overwrite starts out on, so one click turns it off. The import then skips both
            // geo-infos already stored and imports them after the second click.
            radio("Overwrite on import").performClick()
            assertTrue(!idle().geoRefOverwriteOnImport)
            click("Import aux. metadata")
            confirm("imported: 0, skipped: 2")
            radio("Overwrite on import").performClick()
            assertTrue(idle().geoRefOverwriteOnImport)
            click("Import aux. metadata")
            confirm("imported: 2, skipped: 0")
        } finally {
            // Restores overwrite to on and removes the exported file for other tests.
            model.setGeoRefOverwriteOnImport(true)
            file.delete()
        }
    }

    @Test
    fun automaticImportAndDeveloperModeFollowTheScreen() { // the import acts at the next start (model tests)
        start()
        fun flags() = idle().run { listOf(geoRefAutomaticImport, developerMode) }
        val before = flags()
        // The first pass flips both flags and the second flips them back, so the test leaves them
        // as it found them.
        repeat(2) { i ->
            radio("Automatic import").performClick()
            radio("Developer mode").performClick()
            assertEquals(if (i == 0) before.map { !it } else before, flags())
        }
    }

    @Test
    fun reloadsAipWithProgress() {
        idle { it.rootReference != null }
        model.clearMessages()
        rule.setContent { SettingsScreen(onNavSelection) } // alone: in App the model's messages come over it at once
        click("Reload AIP")
        // The counter is present while the reload runs.
        rule.onNode(counter).assertExists()
        idle()
        shows("Done!")
        rule.onNodeWithText("Finish").performClick()
        shows("AIP data")
        assertTrue(model.aipModelState.value.messages.any { it.title == "Core model diff export" })
        // Reloading exports the previous core model metadata into old-version, and reports it with
        // its own message.
        assertTrue(File(exportDir, "old-version/aipde-core-model-metadata.json").exists())
        model.clearMessages()
    }

    @Test
    fun exportsPageMetadata() {
        start()
        // The file is deleted first, so its existence afterwards proves a new export.
        val file = File(exportDir, "aipde-core-model-metadata.json").apply { delete() }
        click("Export page metadata")
        confirm("AIP core model metadata exported")
        assertTrue(file.exists())
        shows("AIP data")
    }

    @Test
    fun deletesAllGeoInfos() {
        start()
        // The implementation is cast to so its database can be read directly.
        val db = (model as AIPModelImpl).aipDBManager
        try {
            click("Delete all geo-infos")
            confirm("All geo-infos deleted.")
            assertEquals(0, db.allPageGeoInfos.size)
        } finally {
            // Imports the auxiliary metadata again so the two geo-infos that other tests expect
            // return.
            click("Import aux. metadata")
            confirm("imported: 2")
        }
    }

    @Test
    fun exportsTripKit() {
        start()
        val config = File(exportDir, "trip-kit-config.json")
        // A minimal config with only a page reference; the kit still gets its toc.json and its
        // zip.
        config.writeText("""{"version": "1.0.2", "name": "Kit UI", "description": "AD index", "pages": {"references": ["AD 1.1 Aerodrome index"]}}""")
        try {
            click("Export Trip-Kit")
            rule.onNode(counter).assertExists()
            // A successful export leaves no model message, only the progress with "Done!".
            assertEquals(emptyList(), idle().messages)
            shows("Done!")
            rule.onNodeWithText("Finish").performClick()
            assertTrue(File(exportDir, "Kit UI/toc.json").exists() && File(exportDir, "Kit UI.zip").exists())
        } finally {
            config.delete()
        }
    }
}
