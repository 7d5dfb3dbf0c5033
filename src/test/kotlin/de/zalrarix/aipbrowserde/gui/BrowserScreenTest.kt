package de.zalrarix.aipbrowserde.gui

import MainView
import StandIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.targetScreen
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The program's window content (MainView with App) driven as a user drives it, on the stand-in's model. */
class BrowserScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val model = StandIn.aipModel

    /**
     * Returns the first state with no database update running in which p holds, so callers can
     * read settled values from it.
     */
    private fun idle(p: (AIPModelState) -> Boolean = { true }) = StandIn.awaitState { !it.isUpdatingDatabase && p(it) }
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun button(description: String) = rule.onNodeWithContentDescription(description)
    /**
     * Waits up to 10 s for any node that contains the text; unlike assertExists, it tolerates
     * recomposition that has not happened yet.
     */
    private fun shows(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The search field is found as the node with a set-text action; onNode fails if there is not
     * exactly one.
     */
    private val search get() = rule.onNode(hasSetTextAction())
    /**
     * Compares by English title, which the tree shows whatever the language setting.
     */
    private fun selected(title: String) = idle { it.selection.reference?.title_en == title }

    /** Starts as main does: the release text first; its OK leads to the browser screen with the root selected. */
    private fun start() {
        // Waits for the imported tree first, because selecting before the root exists has nothing
        // to select.
        val root = idle { it.rootReference != null }.rootReference!!
        model.clearMessages() // those of other tests
        model.select(root)
        // The model must reach the root selection before the UI is set, so the screen opens on it.
        idle { it.selection.reference == root }
        show()
        text("OK").performClick()
        shows("GEN General")
    }

    private fun pick(title: String) {
        // The title is typed in full, so it matches a single reference, which is selected at once;
        // see searchesWithSuggestionsSingleMatchAndNoMatch.
        search.performTextInput(title)
        selected(title)
        // Lets the page view redraw after the model changes, before page() captures pixels.
        rule.waitForIdle()
    }

    /** The window's content on the window's white background. */
    private fun show() {
        // The global target screen is set before setContent, so MainView opens on the browser
        // screen.
        targetScreen.value = ScreenSelector(Screen.BROWSER_SCREEN)
        rule.setContent { Box(Modifier.fillMaxSize().background(Color.White)) { MainView() } }
    }
    /** The pixels of the page view below its toolbar (buttons and tooltips left out). */
    private fun page() = rule.onRoot().captureToImage().toAwtImage()
        .run { getRGB(width / 3, height / 10, width * 2 / 3, height * 9 / 10, null, 0, width * 2 / 3).toList() }
    /**
     * -1 is opaque white in ARGB, so this counts every pixel that is not background.
     */
    private fun inked() = page().count { it != -1 }

    @Test
    fun opensOnBrowserScreenWithTree() {
        val root = idle { it.rootReference != null }.rootReference!!
        model.clearMessages()
        show()
        // The release text is shown first and must be dismissed with OK before the tree appears.
        rule.onNodeWithText("special browser", substring = true).assertExists()
        text("OK").performClick()
        text(root.title_en).assertExists()
        button("Search only for aerodrome pages.").assertExists()
        button("Go to browser screen.").assertExists()
    }

    @Test
    fun expandsFolders() {
        start()
        text("AD Aerodromes").performClick()
        shows("AD 1.1 Aerodrome index")
        text("E").performClick()
        shows("Egelsbach EDFE")
        selected("E")
    }

    @Test
    fun searchesWithSuggestionsSingleMatchAndNoMatch() {
        start()
        search.performTextInput("ED")
        text("Eisenach-Kindel EDGE").assertExists() // in the popup: the tree shows only the top folders
        text("Egelsbach EDFE").performClick()
        // Picking a suggestion selects it and empties the field.
        selected("Egelsbach EDFE")
        search.assertTextEquals("")
        // One match selects it at once and empties the field.
        search.performTextInput("Visual")
        selected("EDFE Visual Approach Chart")
        search.assertTextEquals("")
        // No match: the text stays; the clear button empties it.
        search.performTextInput("XYZ")
        search.assertTextEquals("XYZ")
        // The clear button is the clickable node whose content description is empty.
        rule.onNode(hasContentDescription("") and hasClickAction()).performClick()
        search.assertTextEquals("")
        // Clearing the text leaves the earlier selection unchanged.
        assertEquals("EDFE Visual Approach Chart", model.aipModelState.value.selection.reference?.title_en)
    }

    @Test
    fun suggestionsFollowTheLanguage() {
        start()
        try {
            model.setLanguage(AIPLang.DE)
            // The tree titles switch to German before the search runs, so the suggestions are in
            // German too.
            shows("GEN Allgemeines")
            search.performTextInput("EDFE")
            text("EDFE Flugplatzkarte").assertExists()
        } finally {
            model.setLanguage(AIPLang.EN)
        }
    }

    @Test
    fun searchesOnlyAerodromePages() {
        start()
        try {
            button("Search only for aerodrome pages.").performClick()
            assertTrue(idle().selectOnlyAerodromePages)
            search.performTextInput("EDFE")
            text("EDFE Aerodrome Chart").assertExists()
            text("Egelsbach EDFE").assertDoesNotExist() // a folder, no aerodrome page
            button("Search only for aerodrome pages.").performClick()
            assertTrue(!idle().selectOnlyAerodromePages)
        } finally {
            model.setSelectOnlyAerodromePages(false)
        }
    }

    @Test
    fun selectsPageAndShowsItsImage() {
        start()
        val empty = inked()
        text("AD Aerodromes").performClick()
        shows("AD 1.1 Aerodrome index")
        text("AD 1.1 Aerodrome index").performClick()
        // Waits for both the page and its image, because the image arrives after the page is
        // selected.
        val page = idle { it.selection.page?.id == "VP00005" && it.selection.pageImage != null }.selection.page!!
        shows("Effective: ${page.effectiveIsoDate}")
        // A loaded page must add more than 2 000 non-white pixels to the empty view.
        assertTrue(inked() > empty + 2_000)
    }

    @Test
    fun stepsToNextAndPreviousPage() {
        start()
        pick("EDFE Aerodrome data")
        button("Go to next page.").performClick()
        idle { it.selection.reference?.title_en == "EDFE Aerodrome Chart" }
        button("Go to previous page.").performClick()
        idle { it.selection.reference?.title_en == "EDFE Aerodrome data" }
    }

    @Test
    fun zoomsAndResets() {
        start()
        pick("EDFE Aerodrome Chart")
        val fit = page()
        button("Zoom in.").performClick()
        val zoomed = page()
        button("Zoom in.").performClick()
        // Each zoom step must change the pixels. Zooming out once then gives back exactly the
        // first zoomed image, and Reset gives back the fitted one.
        assertTrue(page().let { it != zoomed && it != fit } && zoomed != fit)
        button("Zoom out.").performClick()
        assertTrue(page() == zoomed)
        button("Reset.").performClick()
        assertTrue(page() == fit)
    }

    @Test
    fun rotatesPage() {
        start()
        pick("EDGE Aerodrome data")
        val upright = page()
        button("Rotate page 90˚ clockwise.").performClick()
        // The model stores the rotation offset as a Long in degrees, and two opposite turns bring
        // it back to 0.
        idle { it.selection.page?.rotationOffset == 90L }
        assertTrue(page() != upright)
        button("Rotate page 90˚ counterclockwise.").performClick()
        idle { it.selection.page?.rotationOffset == 0L }
        assertTrue(page() == upright)
    }

    @Test
    fun showsAndDismissesModelMessages() {
        start()
        pick("AD 1.1 Aerodrome index")
        button("Store selected page(s) in the export directory.").performClick()
        // The export reports through a model message, which the UI shows over the browser; OK
        // empties the messages and the browser comes back.
        idle { it.messages.isNotEmpty() }
        shows("Page export")
        text("OK").performClick()
        assertTrue(idle().messages.isEmpty())
        text("GEN General").assertExists()
    }

    @Test
    fun goesToSettingsAndBack() {
        start()
        button("Go to settings screen.").performClick()
        text("AIP data").assertExists()
        button("Go back.").performClick()
        text("GEN General").assertExists()
        text("AIP data").assertDoesNotExist()
    }
}
