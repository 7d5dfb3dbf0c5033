package de.zalrarix.aipbrowserde.gui

import MainView
import StandIn
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.targetScreen
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import org.junit.Rule
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** Issue 5: the program's window content (MainView with App) driven as a user drives it, on the stand-in's model. */
class BrowserScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val model = StandIn.aipModel

    private fun idle(p: (AIPModelState) -> Boolean = { true }) = StandIn.awaitState { !it.isUpdatingDatabase && p(it) }
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun button(description: String) = rule.onNodeWithContentDescription(description)
    private fun shows(t: String) = rule.waitUntil(30_000) { rule.onAllNodesWithTextCount(t) > 0 }
    private val search get() = rule.onNode(hasSetTextAction())
    private fun selected() = idle().selection.reference?.title_en

    /** Starts as main does: the release text first; its OK leads to the browser screen with the root selected. */
    private fun start() {
        val root = idle { it.rootReference != null }.rootReference!!
        model.select(root)
        idle { it.selection.reference == root }
        targetScreen.value = ScreenSelector(Screen.BROWSER_SCREEN)
        rule.setContent { MainView() }
        text("OK").performClick()
        shows("GEN General")
    }

    private fun pick(title: String) {
        search.performTextInput(title)
        idle { it.selection.reference?.title_en == title }
        rule.waitForIdle()
    }

    private fun image(): BufferedImage = rule.onRoot().captureToImage().toAwtImage()
    private fun BufferedImage.pixels() = getRGB(0, 0, width, height, null, 0, width).toList()

    @Test
    fun opensOnBrowserScreenWithTree() {
        val root = idle { it.rootReference != null }.rootReference!!
        rule.setContent { MainView() }
        text("AIPBrowserDE", ).assertExists()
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
        assertEquals("E", selected())
    }

    @Test
    fun searchesWithSuggestionsSingleMatchAndNoMatch() {
        start()
        search.performTextInput("ED")
        text("Eisenach-Kindel EDGE").assertExists() // in the popup: the tree shows only the top folders
        text("Egelsbach EDFE").performClick()
        assertEquals("Egelsbach EDFE", selected())
        search.assertTextEquals("")
        // One match selects it at once and empties the field.
        search.performTextInput("Visual")
        assertEquals("EDFE Visual Approach Chart", selected())
        search.assertTextEquals("")
        // No match: the text stays; the clear button empties it.
        search.performTextInput("XYZ")
        search.assertTextEquals("XYZ")
        rule.onNode(hasContentDescription("") and hasClickAction()).performClick()
        search.assertTextEquals("")
        assertEquals("EDFE Visual Approach Chart", selected())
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
        val empty = image().pixels().count { it != -1 }
        text("AD Aerodromes").performClick()
        shows("AD 1.1 Aerodrome index")
        text("AD 1.1 Aerodrome index").performClick()
        val page = idle { it.selection.page?.id == "VP00005" && it.selection.pageImage != null }.selection.page!!
        shows("Effective: ${page.effectiveIsoDate}")
        assertTrue(image().pixels().count { it != -1 } > empty + 10_000)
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
        val fit = image().pixels()
        button("Zoom in.").performClick()
        rule.waitForIdle()
        val zoomed = image().pixels()
        assertNotEquals(fit, zoomed)
        button("Zoom out.").performClick()
        button("Zoom out.").performClick()
        rule.waitForIdle()
        assertNotEquals(zoomed, image().pixels())
        button("Reset.").performClick()
        rule.waitForIdle()
        assertEquals(fit, image().pixels())
    }

    @Test
    fun rotatesPage() {
        start()
        pick("EDGE Aerodrome data")
        val upright = image().pixels()
        button("Rotate page 90˚ clockwise.").performClick()
        idle { it.selection.page?.rotationOffset == 90L }
        rule.waitForIdle()
        assertNotEquals(upright, image().pixels())
        button("Rotate page 90˚ counterclockwise.").performClick()
        idle { it.selection.page?.rotationOffset == 0L }
        rule.waitForIdle()
        assertEquals(upright, image().pixels())
    }

    @Test
    fun showsAndDismissesModelMessages() {
        start()
        pick("AD 1.1 Aerodrome index")
        button("Store selected page(s) in the export directory.").performClick()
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

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(t: String) =
        onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().size
}
